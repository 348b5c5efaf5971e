/*
 * Starts MoodlePackageReplacedService when this app's own package has been replaced by an update.
 * Null intents and any other action are ignored.
 */
package com.motorola.moodles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MoodlePackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "onReceive() Method.");
        }
        if (intent == null) {
            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "Intent is null.");
            }
            return;
        }
        else {
            String action = intent.getAction();
            // The null check comes first because equals is called on the action.
            if ((action != null) && action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                if (MoodleUtils.isDebugLogging()) {
                    Log.d("MOODLE", "onReceive MY PACKAGE REPLACED.");
                }
                context.startService(new Intent(context, MoodlePackageReplacedService.class));
            }
        }
    }
}
