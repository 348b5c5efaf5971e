/*
 * Drives the app under Robolectric as one scripted run and prints what it left behind, rather than
 * asserting it. run fires the chosen broadcast and drains the main looper so the receiver runs. It
 * then hands control to runUntilIdle, which alternates between runService for each started service
 * and ringing the next due alarm. Afterwards it reads back the moodle table, the clogo header, the
 * boot animation archive, the checkin log lines gathered by checkinEvents, the alarms still
 * pending and the boot receiver's state. The tests reuse runUntilIdle, runService, checkinEvents,
 * alarms and littleEndian, so a change to them changes every test.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.motorola.checkin.CheckinEvent;
import com.motorola.moodles.MoodleBootReceiver;
import com.motorola.moodles.MoodleProvider;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does a phone's part for the app: sends it one broadcast (-Dbroadcast, BOOT_COMPLETED unless
 * told), then runs each service it starts and rings each alarm it sets that falls due within the
 * next ten minutes, until nothing is left, and prints what a person would check.
 * Run with: mvn -q test -Pdevice [-Dbroadcast=TIMEZONE_CHANGED|MY_PACKAGE_REPLACED]
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /**
     * Horizon for runUntilIdle: an alarm set five minutes ahead, as at boot, is rung, while one
     * set for a midnight days away is left pending for run to print.
     */
    private static final long TEN_MINUTES = 10 * 60 * 1000L;

    @Test
    public void run() throws Exception {
        PhoneFiles.layOut();
        Application app = RuntimeEnvironment.getApplication();
        // The property supplies only the suffix of the action: without it the action is
        // android.intent.action.BOOT_COMPLETED, and with TIMEZONE_CHANGED it is
        // android.intent.action.TIMEZONE_CHANGED.
        app.sendBroadcast(new Intent("android.intent.action."
                + System.getProperty("broadcast", "BOOT_COMPLETED")));
        // The broadcast is queued on the main looper, so without this idle the receiver would not
        // yet have run and runUntilIdle would find nothing started or scheduled.
        shadowOf(Looper.getMainLooper()).idle();
        runUntilIdle(app);

        Cursor rows = app.getContentResolver().query(MoodleProvider.MOODLE_TABLE_URI,
                new String[] {"name", "event_type", "start_date", "end_date", "is_current"},
                null, null, null);
        while (rows.moveToNext()) {
            System.out.println("moodle: " + rows.getString(0) + ", event type " + rows.getInt(1)
                    + ", start " + new Date(rows.getLong(2)) + ", end " + new Date(rows.getLong(3))
                    + ", is_current " + rows.getInt(4));
        }
        rows.close();
        // The 26 bytes read cover the BMP header through the height field at offsets 22 to 25; the
        // width sits at offset 18.
        try (RandomAccessFile clogo = new RandomAccessFile(PhoneFiles.CLOGO_PARTITION, "r")) {
            byte[] header = new byte[26];
            clogo.read(header);
            System.out.println("clogo: BMP " + littleEndian(header, 18) + "x"
                    + littleEndian(header, 22) + ", " + clogo.length() + " bytes");
        }
        if (PhoneFiles.BOOT_ANIMATION.exists()) {
            try (ZipFile zip = new ZipFile(PhoneFiles.BOOT_ANIMATION)) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    System.out.println("bootanimation.zip: " + entry.getName() + ", "
                            + entry.getSize() + " bytes");
                }
            }
        } else {
            System.out.println("bootanimation.zip: none");
        }
        for (String event : checkinEvents()) {
            System.out.println("checkin: " + event);
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(app).getScheduledAlarms()) {
            System.out.println("alarm pending: " + new Date(alarm.getTriggerAtMs()) + " for "
                    + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        int receiver = app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, MoodleBootReceiver.class));
        // A component whose state was never set reports COMPONENT_ENABLED_STATE_DEFAULT, so only
        // an explicit disable counts as off here.
        System.out.println("MoodleBootReceiver enabled: "
                + (receiver != PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
    }

    /**
     * Runs each service started and rings, once, each alarm due within ten minutes, until neither
     * is left.
     */
    public static void runUntilIdle(Application app) throws Exception {
        ShadowAlarmManager alarms = alarms(app);
        while (true) {
            // The loop restarts after each service, so a service started by another service or by
            // a rung alarm runs before the next alarm is considered.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                runService(started);
                continue;
            }
            ShadowAlarmManager.ScheduledAlarm due = alarms.peekNextScheduledAlarm();
            // Only the alarm peeked is checked: once it lies more than ten minutes ahead the loop
            // ends, and that alarm stays scheduled.
            if (due == null || due.getTriggerAtMs() > System.currentTimeMillis() + TEN_MINUTES) {
                return;
            }
            // Ringing sends the alarm's intent; when that intent starts a service, the next pass
            // of the loop runs it.
            alarms.fireAlarm(due);
        }
    }

    /** Runs one service with the intent it was started with, until it stops itself. */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws Exception {
        // The class is loaded from the component the intent names, so the intent must carry an
        // explicit component, or getComponent gives null and this throws.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(
                intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        Service service = controller.create().startCommand(0, 1).get();
        // The service gets ten seconds of wall time to call stopSelf; the main looper is idled
        // after each 10 ms wait, so work the service posts there can run.
        long end = System.currentTimeMillis() + 10000;
        while (!shadowOf(service).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(cls.getSimpleName() + " did not stop itself");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.destroy();
    }

    /**
     * The checkin events published so far, once no new one has come for a while: each is
     * published on a thread of its own.
     */
    public static List<String> checkinEvents() throws InterruptedException {
        List<String> events = new ArrayList<String>();
        int seen;
        do {
            // Polling stops once two reads 300 ms apart give the same count; with no events at all
            // that happens after the first wait and gives an empty list. The list is rebuilt from
            // the whole log each time, so it holds every event published in the test so far, not
            // only new ones.
            seen = events.size();
            Thread.sleep(300);
            events.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(CheckinEvent.LOG_TAG)) {
                events.add(item.msg);
            }
        } while (events.size() != seen);
        return events;
    }

    public static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Reads four bytes starting at at as a little-endian int, so 0x18 0x00 0x00 0x00 gives 24. A
     * value with the top bit of the last byte set comes out negative.
     */
    public static int littleEndian(byte[] bytes, int at) {
        return (bytes[at] & 0xFF) | (bytes[at + 1] & 0xFF) << 8 | (bytes[at + 2] & 0xFF) << 16
                | (bytes[at + 3] & 0xFF) << 24;
    }
}
