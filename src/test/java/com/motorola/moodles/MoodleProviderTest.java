/*
 * Exercises MoodleProvider through a ContentResolver: insert, a query with a selection, update and
 * delete on the moodle table, plus the refusals for a URI it does not know. moodle builds a
 * complete row with fixed dates, so only the name and type vary.
 */
package com.motorola.moodles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoodleProviderTest {

    private final ContentResolver mCr = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues moodle(String name, int eventType) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("event_type", eventType);
        values.put("start_date", 1000L);
        values.put("end_date", 2000L);
        values.put("is_current", 0);
        return values;
    }

    @Test
    public void moodleTableInsertQueryUpdateDelete() {
        Uri first = mCr.insert(MoodleProvider.MOODLE_TABLE_URI, moodle("spring", 1));
        assertNotNull(first);
        // The first insert gets id 1, so the table starts empty in this test.
        assertEquals(1, ContentUris.parseId(first));
        mCr.insert(MoodleProvider.MOODLE_TABLE_URI, moodle("autumn", 2));

        Cursor cursor = mCr.query(MoodleProvider.MOODLE_TABLE_URI, new String[] {"name"},
                "event_type = ?", new String[] {"2"}, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("autumn", cursor.getString(0));
        cursor.close();

        ContentValues current = new ContentValues();
        current.put("is_current", 1);
        assertEquals(1, mCr.update(MoodleProvider.MOODLE_TABLE_URI, current, "name = ?",
                new String[] {"spring"}));
        // An update that matches no row returns -1 in this provider, not 0.
        assertEquals(-1, mCr.update(MoodleProvider.MOODLE_TABLE_URI, current, "name = ?",
                new String[] {"winter"}));
        cursor = mCr.query(MoodleProvider.MOODLE_TABLE_URI, new String[] {"name"},
                "is_current = 1", null, null);
        cursor.moveToFirst();
        assertEquals("spring", cursor.getString(0));
        cursor.close();

        // A delete without a selection removes every row and returns their count, 2, after which
        // getDbRowCount sees 0.
        assertEquals(2, mCr.delete(MoodleProvider.MOODLE_TABLE_URI, null, null));
        assertEquals(0, MoodleUtils.getDbRowCount(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unknownUriIsRefused() {
        // Same authority but an unknown path: insert and query give null, while update and delete
        // give -1.
        Uri unknown = Uri.parse("content://com.motorola.moodles.provider/other");
        assertNull(mCr.insert(unknown, moodle("spring", 1)));
        assertNull(mCr.query(unknown, null, null, null, null));
        assertEquals(-1, mCr.update(unknown, moodle("spring", 1), null, null));
        assertEquals(-1, mCr.delete(unknown, null, null));
    }
}
