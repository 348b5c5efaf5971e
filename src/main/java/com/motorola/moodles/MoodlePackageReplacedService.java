/*
 * Resets moodle media to defaults after a package update. Each start command hands this context to
 * MoodleMetrics and runs a ResetDefaultTask in the background. That task deletes the custom boot
 * animation and writes the default sol image. It records default media as set when the clogo write
 * is done, then enables MoodleBootReceiver and starts MoodleChangeService. The task stops the
 * service with its own start id once finished.
 */
package com.motorola.moodles;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

public class MoodlePackageReplacedService extends Service {

    /**
     * Holds only the latest task, because each start replaces it, so onDestroy cancels only the
     * newest one.
     */
    private ResetDefaultTask mResetDefault;
    private Context mContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "onCreate()");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "onStartCommand");
        }
        // Set before the task starts, because doInBackground reads mContext.
        mContext = this;
        MoodleMetrics.setContext(mContext);
        mResetDefault = new ResetDefaultTask(startId);
        mResetDefault.execute();
        // If the process is killed, the service is not restarted to redo the reset.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "onDestroy()");
        }
        if (mResetDefault != null) {
            // A cancelled AsyncTask does not call onPostExecute, so stopSelf is skipped for it.
            mResetDefault.cancel(true);
        }
        super.onDestroy();
    }

    private class ResetDefaultTask extends AsyncTask<Object, Void, Object> {

        private final int mStartId;

        ResetDefaultTask(int startId) {
            mStartId = startId;
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "doInBackground()-ResetDefaultTask");
            }
            // Delete custom boot animation
            MoodleUtils.deleteBootAnimation();

            // write default sol
            MoodleImageEditHelper imgEditHelper = new MoodleImageEditHelper(
                    mContext);
            imgEditHelper.writeSOL("system/media/",
                    "default-sol", false);
            // The default-media flag is written only when MoodleUtils reports the clogo write as
            // done.
            if (MoodleUtils.getClogoWriteDone()) {
                SharedPreferences sharedPref = mContext
                        .getSharedPreferences("moodle_shared_pref", Context.MODE_PRIVATE);
                // Sets default media sets done
                MoodleUtils.setIsDefaultMediaSet(sharedPref, true);
            }

            // enable moodle boot receiver
            MoodleUtils.enableComponent(mContext, MoodleBootReceiver.class);
            // The returned count is not used here.
            MoodleUtils.getDbRowCount(mContext);
            // Start the moodle change service
            Intent i = new Intent(mContext, MoodleChangeService.class);
            mContext.startService(i);

            return null;
        }

        @Override
        protected void onPostExecute(Object none) {
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "onPostExecute()-ResetDefaultTask");
            }
            // Stops the service only after all background steps, including the MoodleChangeService
            // start, have run, and only when no later start has a task of its own.
            MoodlePackageReplacedService.this.stopSelf(mStartId);
        }
    }

}
