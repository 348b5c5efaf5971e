/*
 * Checks what a BOOT_COMPLETED broadcast arms. Normally it arms one alarm aimed at the change
 * service. It arms nothing when ro.bootmode is factory, and it arms nothing and disables both
 * components when a custom boot animation file exists.
 */
package com.motorola.moodles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MoodleBootReceiverTest {

    /**
     * An absolute path on the machine running the tests; tearDown deletes it so that a file left
     * by one test does not turn the feature off in later ones.
     */
    private static final File CUSTOM_ANIMATION = new File("/customize/bootanimation.zip");

    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        CUSTOM_ANIMATION.delete();
    }

    /**
     * Returns the first alarm scheduled after the broadcast, or null when the receiver armed none.
     */
    private ShadowAlarmManager.ScheduledAlarm boot() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return Phone.alarms(mApp).peekNextScheduledAlarm();
    }

    @Test
    public void bootArmsTheChangeServiceFiveMinutesAhead() {
        // The time is taken before the broadcast, so the alarm must lie at least five minutes
        // after it; the five seconds of slack cover the time the receiver takes.
        long before = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = boot();
        long ahead = alarm.getTriggerAtMs() - before;
        assertTrue("" + ahead, ahead >= 5 * 60000L && ahead < 5 * 60000L + 5000);
        assertEquals(MoodleChangeService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void factoryBootArmsNothing() {
        ShadowSystemProperties.override("ro.bootmode", "factory");
        assertNull(boot());
    }

    @Test
    public void customBootAnimationDisablesTheFeature() throws Exception {
        // Only the file's existence matters to the receiver here, so it is created empty.
        CUSTOM_ANIMATION.getParentFile().mkdirs();
        CUSTOM_ANIMATION.createNewFile();
        assertNull(boot());
        PackageManager pm = mApp.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(mApp, MoodleChangeService.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(mApp, MoodleBootReceiver.class)));
    }
}
