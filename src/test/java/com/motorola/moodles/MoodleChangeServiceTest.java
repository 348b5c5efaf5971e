/*
 * Runs the change service as the phone would and checks what a pass leaves behind: the moodle
 * table row, the clogo BMP read through Clogo, the boot animation archive and its modes, the
 * checkin events and the single pending alarm. boot drives the whole path from BOOT_COMPLETED
 * through the boot alarm. passWith swaps in one event with chosen dates and runs a single pass
 * directly, so each date case is checked after the bundled moodle is in place.
 */
package com.motorola.moodles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

import phone.Phone;
import phone.PhoneFiles;

@RunWith(RobolectricTestRunner.class)
public class MoodleChangeServiceTest {

    /** The bundled moodle's sol.png, 32x24, and the phone's default one, 24x16. */
    static final int MOODLE_SOL = 0x203070;
    static final int DEFAULT_SOL = 0x701818;

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final ContentResolver mCr = mApp.getContentResolver();

    @Before
    public void setUp() throws Exception {
        PhoneFiles.layOut();
        // With the archive deleted first, its presence after a pass proves that the pass wrote it.
        PhoneFiles.BOOT_ANIMATION.delete();
    }

    /** Boots, then runs the pass that the boot alarm starts. */
    private void boot() throws Exception {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot alarm lies five minutes ahead, inside the ten-minute horizon, so runUntilIdle
        // rings it and runs the pass it starts; that pass's next alarm, days away, stays pending.
        Phone.runUntilIdle(mApp);
    }

    /** Replaces the table's rows with one special moodle, then runs a pass as its alarm does. */
    private void passWith(long start, long end) throws Exception {
        // A delete with no selection empties the table, so the pass sees only the row inserted
        // here.
        mCr.delete(MoodleProvider.MOODLE_TABLE_URI, null, null);
        ContentValues values = new ContentValues();
        values.put("name", "other");
        values.put("event_type", 1);
        values.put("start_date", start);
        values.put("end_date", end);
        values.put("is_current", 0);
        mCr.insert(MoodleProvider.MOODLE_TABLE_URI, values);
        Phone.runService(new Intent(mApp, MoodleChangeService.class));
    }

    /**
     * Local midnight daysAhead days from today, with Calendar.add rolling over months and years;
     * midnight(0) is the start of today and midnight(-1) the start of yesterday.
     */
    private static long midnight(int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private long pendingAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = Phone.alarms(mApp).getScheduledAlarms();
        // Fails when a pass left no alarm or more than one.
        assertEquals(1, alarms.size());
        return alarms.get(0).getTriggerAtMs();
    }

    private static List<String> storedZipEntries() throws Exception {
        List<String> names = new ArrayList<String>();
        try (ZipFile zip = new ZipFile(PhoneFiles.BOOT_ANIMATION)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Every entry must be stored uncompressed; the entry's name serves as the failure
                // message.
                assertEquals(entry.getName(), ZipEntry.STORED, entry.getMethod());
                names.add(entry.getName());
            }
        }
        // Sorted so that the comparison does not depend on the order in which entries were
        // written.
        Collections.sort(names);
        return names;
    }

    /**
     * Static so that the package-replaced tests can check the same default logo; only its size and
     * top-left pixel are compared.
     */
    static void assertDefaultLogo() throws Exception {
        Clogo clogo = new Clogo();
        assertEquals(24, clogo.width);
        assertEquals(16, clogo.height);
        assertEquals(DEFAULT_SOL, clogo.rgb(0, 0));
    }

    @Test
    public void firstRunAppliesTheBundledMoodle() throws Exception {
        boot();

        Cursor row = mCr.query(MoodleProvider.MOODLE_TABLE_URI, new String[] {"name",
                "is_current"}, null, null, null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("first_snow", row.getString(0));
        assertEquals(1, row.getInt(1));
        row.close();

        Clogo clogo = new Clogo();
        assertEquals(32, clogo.width);
        assertEquals(24, clogo.height);
        // (31, 23) is the bottom-right pixel of the 32x24 image, which is the first pixel stored
        // in the file.
        assertEquals(MOODLE_SOL, clogo.rgb(31, 23));

        assertEquals(Arrays.asList("01_intro.mp4", "02_loop.mp4", "videodesc.txt"),
                storedZipEntries());
        // The boot animation reads the archive; no other app may replace it.
        ProcessHandle.current().children().forEach(chmod -> chmod.onExit().join());
        // Every child process of the test is awaited first, so a mode change run by one of them
        // has finished before the modes are read.
        Set<PosixFilePermission> modes = Files.getPosixFilePermissions(
                PhoneFiles.BOOT_ANIMATION.toPath());
        assertTrue(modes.toString(), modes.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(modes.toString(), modes.contains(PosixFilePermission.OTHERS_WRITE));

        // checkinEvents returns every event logged in this test, so a count of one means the whole
        // boot produced a single MoodleEvent.
        List<String> events = Phone.checkinEvents();
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).contains("id=MoodleEvent"));
        assertTrue(events.get(0), events.get(0).contains("[action=1]"));
        assertTrue(events.get(0), events.get(0).contains("[name=first_snow]"));

        // The first pass arms its next run for local midnight seven days from today.
        assertEquals(midnight(7), pendingAlarm());
    }

    @Test
    public void vzwGetsItsOwnClips() throws Exception {
        // With ro.carrier set to vzw, the archive holds 02_vzw_fade.mp4 and 03_vzw_loop.mp4 in
        // place of 02_loop.mp4.
        ShadowSystemProperties.override("ro.carrier", "vzw");
        boot();
        assertEquals(Arrays.asList("01_intro.mp4", "02_vzw_fade.mp4", "03_vzw_loop.mp4",
                "videodesc.txt"), storedZipEntries());
    }

    @Test
    public void eventNotYetStartedArmsItsStartAndRestoresTheDefaults() throws Exception {
        boot();
        passWith(midnight(2), midnight(4));
        // Still exactly one alarm: after boot it was midnight(7), and after passWith(midnight(2),
        // midnight(4)) it is midnight(2), so the second pass's alarm replaced the first rather
        // than adding to it.
        assertEquals(midnight(2), pendingAlarm());
        assertDefaultLogo();
        // boot wrote the archive after setUp deleted it, so its absence here means an event that
        // has not started makes the pass remove it.
        assertFalse(PhoneFiles.BOOT_ANIMATION.exists());
    }

    @Test
    public void noEventLeftRestoresTheDefaultsAndDisablesTheBootReceiver() throws Exception {
        boot();
        // Both dates lie in the past, so no event is current or still ahead.
        passWith(midnight(-3), midnight(-1));
        assertDefaultLogo();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                mApp.getPackageManager().getComponentEnabledSetting(
                        new ComponentName(mApp, MoodleBootReceiver.class)));
    }

    @Test
    public void currentEventIsPlayedExceptOnTimeZoneChange() throws Exception {
        boot();
        mApp.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runUntilIdle(mApp);
        // Three passes run: the one at boot, the one after the time zone change and this direct
        // one. The log also holds events with other ids, so only MoodlePlay events are counted,
        // and exactly one of them may appear, naming first_snow.
        Phone.runService(new Intent(mApp, MoodleChangeService.class));

        List<String> plays = new ArrayList<String>();
        for (String event : Phone.checkinEvents()) {
            if (event.contains("id=MoodlePlay")) {
                plays.add(event);
            }
        }
        assertEquals(1, plays.size());
        assertTrue(plays.get(0), plays.get(0).contains("[name=first_snow]"));
    }
}
