/*
 * Switches the device's startup images and boot animation between a scheduled special event and
 * the defaults. Each start outside factory mode records whether a time zone change caused it,
 * builds helpers, and runs ChangeMoodleTask off the main thread. The task parses the bundled
 * moodles.json once, then looks up the soonest-ending event of type 1 that has not ended. If it
 * has started, the task applies it and sets an alarm for its end; if it starts later, it restores
 * the defaults and sets an alarm for its start. If no such event exists, it restores the defaults
 * and disables the boot receiver. Each alarm restarts this service, so it re-checks at every
 * boundary, and the is_current column records which event is applied.
 */
package com.motorola.moodles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;

public class MoodleChangeService extends Service {

    /**
     * Holds the parse-done flag, the time zone id from the first parse, and the default-media flag
     * that resetToDefault and setupClogoAndBootAnim use.
     */
    private SharedPreferences sf;
    private ChangeMoodleTask mChangeMoodle;
    private Context mContext;
    private MoodleJsonHelper mHelper;
    private MoodleImageEditHelper mImageEditingHelper;
    private Calendar now;
    /**
     * True only when this start's intent carried ACTION_TIMEZONE_CHANGED; when true, no play
     * metric is sent for an event that is already current.
     */
    private boolean timeZoneChanged;
    /**
     * One instant taken at start; the query and every before/equals check in the task compare
     * against this same value.
     */
    private Date today;
    /**
     * Set by the task just before setupClogoAndBootAnim, which reads it for file names, the row
     * update and metrics.
     */
    private String mNewMoodle = "";
    private ContentResolver mCr;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (MoodleUtils.isInfoLogging()) {
            Log.i("MOODLE", "onCreate()");
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MoodleUtils.isInfoLogging()) {
            Log.i("MOODLE", "onStartCommand");
        }

        String bootmode = SystemPropertiesWrapper.getProperty("ro.bootmode",
                "normal");

        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "BOOT MODE : " + bootmode);
        }
        // Factory mode stops the service without reading the intent or touching media.
        if (bootmode.equals("factory")) {
            stopSelf();
        } else {

            String action = intent.getAction();
            if (action != null && (action.equals(Intent.ACTION_TIMEZONE_CHANGED))) {
                timeZoneChanged = true;
            } else {
                timeZoneChanged = false;
            }

            // These fields are reassigned on each start and read by the background task, so a
            // later start replaces what an earlier running task sees.
            mContext = this;
            MoodleMetrics.setContext(mContext);
            now = Calendar.getInstance();
            today = now.getTime();

            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "TODAY: " + today);
            }

            mCr = getContentResolver();
            mHelper = new MoodleJsonHelper(mContext);
            sf = mContext.getSharedPreferences("moodle_shared_pref", Context.MODE_PRIVATE);
            mImageEditingHelper = new MoodleImageEditHelper(mContext);
            mChangeMoodle = new ChangeMoodleTask(startId);
            mChangeMoodle.execute();
        }
        // The service is not recreated if killed; the alarms set by setAlarm bring it back.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        if (MoodleUtils.isInfoLogging()) {
            Log.i("MOODLE", "onDestroy()");
        }

        if (mChangeMoodle != null) {
            // Cancelling interrupts the task if it is running, and a cancelled AsyncTask does not
            // reach onPostExecute.
            mChangeMoodle.cancel(true);
        }

        super.onDestroy();
    }

    /**
     * Reuses request code 1000 with an action-less intent, so each call replaces the alarm pending
     * from this method and the restarted service runs with timeZoneChanged false.
     */
    private void setAlarm(Date eventTime) {

        if (MoodleUtils.isInfoLogging()) {
            Log.i("MOODLE", "SET ALARM AT : " + eventTime);
        }

        Intent intent = new Intent(mContext, MoodleChangeService.class);
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 1000, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, eventTime.getTime(), pendingIntent);
    }

    /**
     * Keeps its startId so that onPostExecute stops the service only for the start that launched
     * it.
     */
    private class ChangeMoodleTask extends AsyncTask<Object, Void, Object> {

        private final int mStartId;

        ChangeMoodleTask(int startId) {
            mStartId = startId;
        }

        @Override
        protected Object doInBackground(Object... params) {

            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "doInBackground()");
            }

            if (!MoodleUtils.getIsJsonParsed(sf)) {
                if (MoodleUtils.isInfoLogging()) {
                    Log.i("MOODLE", "FIRST POWER.");
                }

                // Without the asset, the task disables the boot receiver and returns without
                // changing media; the parse flag stays unset.
                if (MoodleUtils.isFileExistsInAssets(mContext, "moodles.json")) {

                    try {
                        mHelper.parseJson(mContext.getAssets().open("moodles.json"));
                    } catch (IOException e) {
                        if (MoodleUtils.isInfoLogging()) {
                            Log.i("MOODLE", "Error in opening moodles.json from assets.");
                        }
                        e.printStackTrace();
                        MoodleMetrics.sendMoodleError("JSON_FAIL", 1);
                        return null;
                    } catch (JSONException e) {
                        if (MoodleUtils.isInfoLogging()) {
                            Log.i("MOODLE", "Error in parsing Json.");
                        }
                        e.printStackTrace();
                        MoodleMetrics.sendMoodleError("JSON_FAIL", 2);
                        return null;
                    }

                    // The flag is written only after a successful parse, so an IOException or
                    // JSONException above leads to another attempt on the next start.
                    sf.edit().putBoolean("is_json_parse_done", true).apply();
                    sf.edit().putString("default-time-zone-id", now.getTimeZone().getID())
                            .apply();

                } else {
                    if (MoodleUtils.isInfoLogging()) {
                        Log.i("MOODLE", "NO PRE LOADED MEDIA. DISABLE BOOT RECEIVER.");
                    }

                    MoodleUtils.disableComponent(mContext, MoodleBootReceiver.class);
                    return null;
                }
            }

            // An empty table, or a count of zero or below, falls back to the defaults and
            // schedules nothing.
            if (MoodleUtils.getDbRowCount(mContext) <= 0) {
                if (MoodleUtils.isInfoLogging()) {
                    Log.i("MOODLE", "NO PRELOADED IMAGES, NO OTA. RESET TO DEFAULT. EXIT");
                }
                resetToDefault();
            } else {

                String defaultTimeZone = MoodleUtils.getDefaultTimeZone(sf);
                String[] projection = {
                        "name", "start_date",
                        "end_date", "is_current"
                };
                // Next special event (event_type 1) that has not ended yet
                String selectionClause = "event_type LIKE ? AND end_date > ? ";
                // Binds event_type to "1" and the current millis. With end_date > now and
                // "end_date ASC LIMIT 1", the row that ends soonest is chosen: of events ending
                // tomorrow and next week, tomorrow's wins even if it has not started yet.
                String[] selectionArgs = {
                        String.valueOf(1), String.valueOf(today.getTime())
                };
                Cursor special_moodle = mCr.query(MoodleProvider.MOODLE_TABLE_URI, projection,
                        selectionClause, selectionArgs, "end_date ASC LIMIT 1");

                String name;
                Date start_date, end_date;
                int is_current;

                if (special_moodle != null && special_moodle.moveToFirst()) {
                    name = special_moodle.getString(0);
                    start_date = MoodleUtils.convertMillisecondsToDate(
                            special_moodle.getLong(1), defaultTimeZone);
                    end_date = MoodleUtils.convertMillisecondsToDate(
                            special_moodle.getLong(2), defaultTimeZone);
                    is_current = special_moodle.getInt(3);

                    if (MoodleUtils.isInfoLogging()) {
                        Log.i("MOODLE", "NAME: " + name + "\n" +
                                "START DATE: " + start_date + "\n" +
                                "END DATE: " + end_date);
                    }

                    // Start at or before today counts as ongoing: a start of 09:00 with today at
                    // 12:00 applies the event and sets the alarm for its end.
                    if (start_date.before(today) || start_date.equals(today)) {

                        if (MoodleUtils.isInfoLogging()) {
                            Log.i("MOODLE", "ONGOING EVENT.");
                        }

                        // An is_current of 1 means the media is already in place, so nothing is
                        // rewritten and only the alarm is renewed.
                        if (is_current == 1) {
                            if (MoodleUtils.isInfoLogging()) {
                                Log.i("MOODLE", "EVENT ALREADY SET. SET ALARM FOR END DATE "
                                        +
                                        "AND EXIT.");
                            }
                            if (!timeZoneChanged) {
                                MoodleMetrics.sendMoodlePlay(name);
                            }
                        } else {
                            if (MoodleUtils.isInfoLogging()) {
                                Log.i("MOODLE", "EVENT NOT SET. SET MOODLE. SET ALARM FOR " +
                                        "END DATE AND EXIT.");
                            }
                            mNewMoodle = name;

                            MoodleMetrics.addMoodleSetEvent(mNewMoodle,
                                    1, start_date, end_date);
                            setupClogoAndBootAnim();
                        }
                        // When this alarm fires at or after end_date, the query's end_date > now
                        // excludes this event and the next one is chosen.
                        setAlarm(end_date);
                    } else {
                        if (MoodleUtils.isInfoLogging()) {
                            Log.i("MOODLE", "NOT ONGOING EVENT. RESET TO DEFAULT. NEXT " +
                                    "EVENT STARTS " + start_date);
                        }

                        // A future event gets an alarm at its start, and the defaults are shown
                        // until then.
                        setAlarm(start_date);
                        resetToDefault();
                    }
                } else {
                    if (MoodleUtils.isInfoLogging()) {
                        Log.i("MOODLE", "NO UPCOMING SPECIAL EVENT FOUND. RESET TO " +
                                "DEFAULT. DISABLE BOOT RECEIVER.");
                    }

                    resetToDefault();
                    // With no upcoming event, boots stop scheduling the service.
                    MoodleUtils.disableComponent(mContext, MoodleBootReceiver.class);
                }

                // Closed after every outcome of the branch above.
                if (special_moodle != null) {
                    special_moodle.close();
                }
            }

            return null;

        }

        @Override
        protected void onPostExecute(Object param) {

            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "onPostExecute()");
            }

            // The service stops once the task of its latest start has run; an earlier task
            // leaves it to the later one.
            stopSelf(mStartId);

        }
    }

    /**
     * Writes the event images, then checks MoodleUtils.getClogoWriteDone. On success it unmarks
     * the old event, builds the boot animation and marks the new row current. A failed animation
     * falls back to the defaults and sends error 5, and a failed image write falls back and sends
     * error 4.
     */
    private void setupClogoAndBootAnim() {

        mImageEditingHelper.writeSOL("moodles/", mNewMoodle,
                true);

        if (MoodleUtils.getClogoWriteDone()) {
            // Clearing the flag first lets resetToDefault at the animation failure below actually
            // restore the defaults instead of skipping.
            MoodleUtils.setIsDefaultMediaSet(sf, false);
            updateOldMoodle();
            MoodleZipHelper helper = new MoodleZipHelper(mContext);
            if (helper.createBootAnimation(mNewMoodle)) {
                ContentValues values = new ContentValues();
                values.put("is_current", 1);
                String selectionClause = "name LIKE ? ";
                String[] selectionArgs = {mNewMoodle};
                mCr.update(MoodleProvider.MOODLE_TABLE_URI, values, selectionClause,
                        selectionArgs);
                MoodleMetrics.sendMoodleSetEvent();
            } else {
                resetToDefault();
                MoodleMetrics.sendMoodleError(mNewMoodle, 5);
            }
        } else {
            resetToDefault();
            MoodleMetrics.sendMoodleError(mNewMoodle, 4);
        }
    }

    /**
     * Runs only while the default-media flag is false, so repeated calls do nothing until
     * setupClogoAndBootAnim clears it. Its steps are to unmark the current event, delete the boot
     * animation, write the default images, and set the flag.
     */
    private void resetToDefault() {
        if (!MoodleUtils.getIsDefaultMediaSet(sf)) {
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "RESET TO DEFAULT.");
            }
            updateOldMoodle();
            MoodleUtils.deleteBootAnimation();
            mImageEditingHelper.writeSOL("system/media/",
                    "default-sol", false);

            MoodleUtils.setIsDefaultMediaSet(sf, true);
        }
    }

    /**
     * Takes the first row with is_current 1 and sets is_current to 0 on all rows with that name.
     * The unset metric is sent only when at least one row changed; with no current row, nothing
     * happens.
     */
    private void updateOldMoodle() {
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "SET IS_CURRENT OF OLD MOODLE IF ANY TO 0.");
        }

        String selectionClause = "is_current LIKE ? ";
        String[] selectionArgs = {String.valueOf(1)};
        int rowsUpdated = 0;
        Cursor clogo = mCr.query(MoodleProvider.MOODLE_TABLE_URI, null, selectionClause,
                selectionArgs, null);

        String name;
        Date start_date = null, end_date = null;
        int event_type = 0;

        if (clogo != null && clogo.moveToFirst()) {
            int colName_id = clogo.getColumnIndex("name");
            int colStartDate_id = clogo.getColumnIndex("start_date");
            int colEndDate_id = clogo.getColumnIndex("end_date");
            int colEventType_id = clogo.getColumnIndex("event_type");

            name = clogo.getString(colName_id);
            String default_time_zone = MoodleUtils.getDefaultTimeZone(sf);
            start_date = MoodleUtils.convertMillisecondsToDate(
                    clogo.getLong(colStartDate_id), default_time_zone);
            end_date = MoodleUtils.convertMillisecondsToDate(
                    clogo.getLong(colEndDate_id), default_time_zone);
            // The event type is read as a long and narrowed to int for the metric call.
            event_type = (int) clogo.getLong(colEventType_id);

            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "OLD CLOGO " + name);
            }

            ContentValues values = new ContentValues();
            values.put("is_current", 0);
            selectionClause = "name LIKE ? ";
            String[] args = {name};
            try {
                rowsUpdated = mCr.update(MoodleProvider.MOODLE_TABLE_URI, values, selectionClause,
                        args);

                if (rowsUpdated > 0) {
                    MoodleMetrics.sendMoodleUnsetEvent(name, event_type, start_date, end_date);
                }
            } catch (NullPointerException e) {
                if (MoodleUtils.isDebugLogging()) {
                    Log.d("MOODLE", "NullPointerException caught when unsetting " +
                            "is_current.");
                }
                e.printStackTrace();
            }

        }

        if (clogo != null) {
            clogo.close();
        }
    }
}
