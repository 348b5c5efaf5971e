/*
 * Content provider over one SQLite table, "moodle", in ms.db, reached through MOODLE_TABLE_URI,
 * and only that exact URI is served. insert, query, delete and update open the database on first
 * use through MSHelper, and the write methods notify observers after a change. Any schema version
 * change, up or down, goes through resetDatabase, which empties the table and the moodle shared
 * preferences.
 */
package com.motorola.moodles;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class MoodleProvider extends ContentProvider {

    public static final Uri MOODLE_TABLE_URI = Uri
            .parse("content://com.motorola.moodles.provider/moodle");

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Only the bare table path is registered. A URI with a row id appended, such as the ones
        // insert returns, gets NO_MATCH in query, update and delete.
        sUriMatcher.addURI("com.motorola.moodles.provider", "moodle", 1);
    }

    private MSHelper mDbHelper;

    private class MSHelper extends SQLiteOpenHelper {

        private Context mContext;
        /**
         * Column names match the ContentValues keys that MoodleJsonHelper puts; start_date and
         * end_date hold milliseconds.
         */
        private String CREATE_LOGO_SCHEMA =
                "CREATE TABLE moodle ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "name TEXT,"
                        + "event_type INTEGER,"
                        + "start_date INTEGER,"
                        + "end_date INTEGER,"
                        + "is_current INTEGER"
                        + ");";

        MSHelper(Context context) {
            // Version 2; opening a database with any other version runs onUpgrade or onDowngrade.
            super(context, "ms.db", null, 2);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "OnCreate in MSHelper");
            }
            db.execSQL(CREATE_LOGO_SCHEMA);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "On Upgrade database");
            }
            resetDatabase(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "On Downgrade database");
            }
            resetDatabase(db);
        }

        /**
         * Clears every key in moodle_shared_pref, the file where MoodlePackageReplacedService
         * records that default media is set. It then drops the table and recreates it empty, so
         * all rows are lost.
         */
        public void resetDatabase(SQLiteDatabase db) {
            SharedPreferences sf = mContext
                    .getSharedPreferences("moodle_shared_pref", Context.MODE_PRIVATE);
            sf.edit().clear().apply();
            db.execSQL("DROP TABLE IF EXISTS moodle");
            db.execSQL(CREATE_LOGO_SCHEMA);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, matched or not.
        return "vnd.android.cursor.item/ms";
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Not implemented
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowNum;
        Uri resulturi = null;
        String tableName = null;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        switch (sUriMatcher.match(uri)) {
            case 1:
                tableName = "moodle";
                rowNum = db.insert(tableName, null, values);
                if (rowNum > 0) {
                    resulturi = ContentUris.withAppendedId(MOODLE_TABLE_URI, rowNum);
                    getContext().getContentResolver().notifyChange(resulturi, null);
                } else {
                    if (MoodleUtils.isInfoLogging()) {
                        Log.i("MOODLE", "insert failed: " + uri);
                    }
                }
                break;
            default:
                break;
        }
        return resulturi;
    }

    @Override
    public boolean onCreate() {
        // The database is not opened here; the first get*Database call creates or upgrades it.
        mDbHelper = new MSHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case 1:
                qb.setTables("moodle");
                SQLiteDatabase db = mDbHelper.getReadableDatabase();
                // An unmatched URI returns a null cursor instead of throwing.
                cursor = qb.query(db, projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;
            default:
                break;
        }

        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = null;

        int rowsModified = 0;

        switch (sUriMatcher.match(uri)) {
            case 1:
                tableName = "moodle";
                break;
            default:
                // -1 marks an unknown URI, distinct from 0 rows deleted.
                rowsModified = -1;
                break;
        }

        if (tableName != null) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // A null selection deletes every row.
            rowsModified = db.delete(tableName, selection, selectionArgs);
            // Observers are notified even when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsModified;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns 1 for any positive number of updated rows, so 3 rows give 1. Returns -1 for an
        // unknown URI or when no row changed.
        int retVal = -1;
        int rows = -1;
        if (sUriMatcher.match(uri) != 1) {
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "Table does not exist " + uri + " " + sUriMatcher.match(uri));
            }
            return retVal;
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        rows = db.update("moodle", values, selection, selectionArgs);
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            retVal = 1;
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "DB Updated with new cv :" + values.toString());
            }
        } else {
            if (MoodleUtils.isInfoLogging()) {
                Log.i("MOODLE", "DB failed to update new values");
            }
        }

        return retVal;
    }

}
