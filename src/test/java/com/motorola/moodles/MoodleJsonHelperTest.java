/*
 * Feeds parseJson five moodle entries, then reads back the table to check which entries are kept
 * and how their dates are stored. Only ota and special survive. The entry named other with
 * event_type 3, the one with an empty name and the one with an empty start_date leave no row.
 */
package com.motorola.moodles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoodleJsonHelperTest {

    @Test
    public void datedEntriesBecomeLocalMidnightsAndInvalidOnesAreSkipped() throws Exception {
        String json = "{\"moodle\":["
                + "{\"name\":\"ota\",\"event_type\":2,\"start_date\":\"2030-01-02\","
                + "\"end_date\":\"2030-01-05\"},"
                + "{\"name\":\"other\",\"event_type\":3,\"start_date\":\"2030-01-02\","
                + "\"end_date\":\"2030-01-05\"},"
                + "{\"name\":\"\",\"event_type\":1,\"start_date\":\"2030-01-02\","
                + "\"end_date\":\"2030-01-05\"},"
                + "{\"name\":\"nostart\",\"event_type\":1,\"start_date\":\"\","
                + "\"end_date\":\"2030-01-05\"},"
                + "{\"name\":\"special\",\"event_type\":1,\"start_date\":\"2030-02-01\","
                + "\"end_date\":\"2030-02-03\"}]}";
        new MoodleJsonHelper(RuntimeEnvironment.getApplication())
                .parseJson(new ByteArrayInputStream(json.getBytes("UTF-8")));

        // Ordered by _id, so rows come back in the order parseJson inserted them.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
                MoodleProvider.MOODLE_TABLE_URI, new String[] {"name", "event_type", "start_date",
                        "end_date", "is_current"}, null, null, "_id");
        // A SimpleDateFormat without a time zone parses in the default zone, so each expected
        // value is local midnight of that day, which the stored dates must equal.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("ota", rows.getString(0));
        assertEquals(2, rows.getInt(1));
        assertEquals(day.parse("2030-01-02").getTime(), rows.getLong(2));
        assertEquals(day.parse("2030-01-05").getTime(), rows.getLong(3));
        // Stored rows begin with is_current at 0.
        assertEquals(0, rows.getInt(4));
        rows.moveToNext();
        assertEquals("special", rows.getString(0));
        assertEquals(day.parse("2030-02-01").getTime(), rows.getLong(2));
        assertFalse(rows.moveToNext());
        rows.close();
    }
}
