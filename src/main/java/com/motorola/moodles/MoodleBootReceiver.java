/*
 * Reacts to two system broadcasts to drive MoodleChangeService. On boot completion outside factory
 * mode, it does one of two things. If MoodleUtils.isFileExists reports
 * /customize/bootanimation.zip, it disables both the service and this receiver. Otherwise it sets
 * a wakeup alarm that starts the service five minutes later. On a time zone change it starts the
 * service at once and tags the intent with that action so the service can tell the two cases
 * apart; other actions and a null intent are only logged.
 */
package com.motorola.moodles;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class MoodleBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String bootmode = null;

        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "onReceive() Method.");
        }

        if (intent == null) {

            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "Intent is null.");
            }

        } else {

            String action = intent.getAction();

            if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED))) {

                if (MoodleUtils.isDebugLogging()) {
                    Log.d("MOODLE", "onReceive BOOT COMPLETED.");
                }

                bootmode = SystemPropertiesWrapper.getProperty("ro.bootmode",
                        "normal");

                if (MoodleUtils.isDebugLogging()) {
                    Log.d("MOODLE", "BOOT MODE : " + bootmode);
                }
                // Factory boots leave everything as it is; the service makes the same check on its
                // own.
                if (!bootmode.equals("factory")) {

                    if (MoodleUtils.isFileExists("/customize/bootanimation.zip")) {
                        MoodleUtils.disableComponent(context, MoodleChangeService.class);
                        MoodleUtils.disableComponent(context, MoodleBootReceiver.class);
                    } else {

                        MoodleUtils.getDbRowCount(context);

                        Intent srv_intent = new Intent(context, MoodleChangeService.class);
                        // Request code 0 differs from the 1000 the service uses for its own
                        // alarms, so this boot alarm and the event alarm do not replace each
                        // other.
                        PendingIntent op = PendingIntent.getService(context, 0, srv_intent, 0);

                        Calendar calNow = Calendar.getInstance();
                        // Wall-clock alarm: a boot finishing at 10:00 sets it for 10:05, and
                        // RTC_WAKEUP wakes the device for it.
                        calNow.add(Calendar.MINUTE, 5);
                        AlarmManager mgr = (AlarmManager) context
                                .getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), op);
                        if (MoodleUtils.isDebugLogging()) {
                            Log.d("MOODLE", "ALARM SET TO START SERVICE IN 5 MINUTES.");
                        }

                    }
                }
            }

            else if (action != null && (action.equals(Intent.ACTION_TIMEZONE_CHANGED))) {

                if (MoodleUtils.isDebugLogging()) {
                    Log.d("MOODLE", "onReceive TIME ZONE CHANGED.");
                }

                Intent srv_intent = new Intent(context, MoodleChangeService.class);
                // The action is what makes the service set timeZoneChanged, which holds back the
                // play metric for an event that is already current.
                srv_intent.setAction(Intent.ACTION_TIMEZONE_CHANGED);
                context.startService(srv_intent);
            }
        }

    }
}
