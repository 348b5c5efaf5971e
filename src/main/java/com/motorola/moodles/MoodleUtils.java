package com.motorola.moodles;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * MoodleUtils is generic class for Moodle module.
 * It includes generic methods like a) date conversion from string and vice versa
 * b) check file exist or not
 * c) delete the moodle boot animation file
 * d) get row count from database
 *
 */
public class MoodleUtils {

    /** Whether the last write to the clogo partition succeeded. */
    protected static boolean sClogoWriteDone = false;

    /**
     * Checks if file exists.
     *
     * @param filePath Absolute path of file
     * @return true if file exists, false otherwise
     */
    public static boolean isFileExists(String filePath) {
        // The path must not be null, since the File constructor throws NullPointerException on a
        // null path. Only existence is checked, so a directory at this path also returns true.
        boolean isExists = false;
        File f = new File(filePath);
        if (f.exists()) {
            if (isDebugLogging()) {
                Log.d("MOODLE", filePath +" exists");
            }
            isExists = true;
        }

        return isExists;
    }

    /**
     * Checks if file exists in Asset directory.
     *
     * @param context Context
     * @param fileName Name of file
     * @return true file is found in Asset, false otherwise
     */
    public static boolean isFileExistsInAssets(Context context, String fileName) {
        String [] assets = null;
        try {
            // This lists only the asset root. A name under a subfolder such as "moodles/..." never
            // matches, so fileName must be a bare top-level name. If listing throws, false is
            // returned.
            assets = context.getAssets().list("");

            if (Arrays.asList(assets).contains(fileName)) {
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
    * Disable component so it is not visible through PackageManger.
    * @param context
    * @param componentClass Activity/Service/Content Provider to be disabled.
    */
    public static void disableComponent(Context context, Class<?> componentClass) {
        PackageManager pm = context.getPackageManager();
        ComponentName name = new ComponentName(context, componentClass);
        // DONT_KILL_APP keeps the calling process alive when it toggles one of its own components.
        pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
    * Enabled disabled component.
    * @param context
    * @param componentClass Activity/Service/Content Provider to be enabled.
    */
    public static void enableComponent(Context context, Class<?> componentClass) {
        PackageManager pm = context.getPackageManager();
        ComponentName name = new ComponentName(context, componentClass);
        pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * The flag is a static field, so it lives only in memory and reads false again after the
     * process restarts.
     */
    public static void setClogoWriteDone(boolean isWriteDone) {
        sClogoWriteDone = isWriteDone;
    }

    public static boolean getClogoWriteDone() {
        return sClogoWriteDone;
    }

    /**
     * Convert string date to date
     *
     * @param stringDate
     *            : contain date
     * @return date
     */
    protected static Date convertStringToDate(String stringDate) {
        Date date = null;
        try {
            // A new SimpleDateFormat is made per call because instances are not thread-safe. The
            // text is read in the device default time zone. Null or unparseable input is caught
            // and yields null, so callers must handle null.
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stringDate);
        } catch (NullPointerException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "date pattern is null.");
            }
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "date pattern is invalid.");
            }
            ex.printStackTrace();
        } catch (ParseException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "IOException while closing file.");
            }
            ex.printStackTrace();
        } catch (Exception ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "Exception caught.");
            }
            ex.printStackTrace();
        }
        return date;
    }

    /**
     * Convert date to string
     *
     * @param date
     *            : contain date
     * @return string date
     */
    protected static String convertDateToString(Date date) {
        try {
            // This uses the same pattern as convertStringToDate, so values round-trip at
            // one-second precision and milliseconds are dropped. A null date is caught and yields
            // "".
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        } catch (NullPointerException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "date pattern is null.");
            }
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "date pattern is invalid.");
            }
            ex.printStackTrace();
        } catch (Exception ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "Exception caught.");
            }
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Convert date in string format to milliseconds.
     *
     * @param stringDate
     *            : Date in string
     * @return : time in milliseconds
     */
    protected static long convertStringDateToMilliseconds(String stringDate) {
        long dateToSet = 0;
        String dateString = stringDate;
        // Input is expected as "yyyy-MM-dd" only, and midnight is appended so the full pattern
        // matches. "yyyy-MM-dd" becomes "yyyy-MM-dd 00:00:00", which is local midnight in the
        // device default zone. A null input becomes "null 00:00:00", which fails to parse.
        dateString += " 00:00:00";
        try {

            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
            if (isDebugLogging()) {
                Log.d("MOODLE", "DATE: " + date);
            }
            // Epoch milliseconds of that local midnight. Every failure leaves 0, which callers
            // cannot tell apart from the epoch itself.
            dateToSet = date.getTime();

        } catch (NullPointerException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "date pattern is null. Required: yyyy-MM-dd");
            }
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "date pattern is invalid. Required: yyyy-MM-dd");
            }
            ex.printStackTrace();
        } catch (ParseException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "IOException while closing file.");
            }
            ex.printStackTrace();
        } catch (Exception ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "Exception caught.");
            }
            ex.printStackTrace();
        }

        return dateToSet;
    }

    /**
     * Convert date in milliseconds to Date format.
     *
     * @param milliseconds
     *            : Date in Milliseconds
     * @param timeZoneId
     *            : Time Zone Id
     * @return
     */
    protected static Date convertMillisecondsToDate(long milliseconds, String timeZoneId) {
        Date date = null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        date = calendar.getTime();
        // With a zone id, the instant is shifted rather than kept. The wall-clock text in the
        // target zone is re-parsed as device-local time. For example, on a UTC device with a UTC+2
        // target, 10:00 UTC comes back as a Date for 12:00 UTC. Sub-second precision is lost. An
        // unknown id falls back to GMT, and a failed parse returns null.
        if ((timeZoneId != null) && (!timeZoneId.isEmpty())) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            date = convertStringToDate(sdf.format(date));
        }

        return date;
    }

    /**
     * Remove boot animation file from /data/local/moodle/ dir
     */
    protected static void deleteBootAnimation() {
        // This is the same fixed path that MoodleZipHelper writes the archive to. The delete
        // result is ignored.
        File bootFile = new File("/data/local/moodle/bootanimation.zip");
        if (bootFile.exists()) {
            bootFile.delete();
        }
    }

    /**
     * Remove all files from directory recursively
     *
     * @param currentFile : File for which delete operation need to be performed
     * @return status of operation
     **/
    protected static boolean deleteDirectoryRecursive(File currentFile) {
        if (currentFile.isDirectory()) {
            // Children go first because File.delete removes only empty directories. The result
            // reports only the top-level delete, which fails if any child remained.
            for (File file : currentFile.listFiles()) {
                deleteDirectoryRecursive(file);
            }
        }

        return currentFile.delete();
    }

    /**
     * Get Row Count for DB
     *
     * @param context
     * @return Row count
     */
    protected static int getDbRowCount(Context context) {
        int dbRowCount = 0;

        // COUNT(*) statement to provide row count
	    String[] projection = {"count(*)"};

        Cursor cursor = context.getContentResolver().query(MoodleProvider.MOODLE_TABLE_URI,
                projection, null, null, null);

        // Returns 0 when the query gives no cursor or no row.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
               dbRowCount = cursor.getInt(0);
            }

            if (isDebugLogging()) {
                Log.d("MOODLE", "Count: " + dbRowCount);
            }

            cursor.close();
        }

        return dbRowCount;
    }

    /**
     * Get Default Time Zone id from Moodle size Key-Value pairs
     *
     * @param sf Shared Preference
     * @return Returns Default Time Zone id as String type
     */
    protected static String getDefaultTimeZone(SharedPreferences sf) {
        String defaultTimeZoneId = null;

        try {
            // A ClassCastException means the key holds a non-String value. The result is null
            // then, and also when the key is absent.
            defaultTimeZoneId = sf.getString("default-time-zone-id", null);
        } catch (ClassCastException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "ClassCastException caught.");
            }
            ex.printStackTrace();
        }

        return defaultTimeZoneId;
    }

    /**
     * Get value for Is Default Media Set from Moodle size Key-Value pairs
     *
     * @param sf Shared Preference
     * @return Returns true, if Default Media is set; false, otherwise as boolean type.
     */
    protected static boolean getIsDefaultMediaSet(SharedPreferences sf) {
        // This reads true both when the key is absent and when it holds another type.
        boolean isDefaultMediaSet = true;

        try {
            isDefaultMediaSet = sf.getBoolean("is-default-media-set", true);
        } catch (ClassCastException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "ClassCastException caught.");
            }
            ex.printStackTrace();
        }

        return isDefaultMediaSet;
    }

    /**
     * Set value for Is Default Media Set
     *
     * @param sf Shared Preference
     * @param isDefaultMediaSet
     */
    protected static void setIsDefaultMediaSet(SharedPreferences sf, boolean isDefaultMediaSet) {
        // apply() writes to disk asynchronously, but the in-memory value is visible to readers at
        // once.
        sf.edit().putBoolean("is-default-media-set", isDefaultMediaSet).apply();
    }

    /**
     * Check if Json parsing has been done or not.
     *
     * @param sharedPref SharedPreference
     * @return TRUE, if Json parsing done; FALSE, otherwise
     */
    protected static boolean getIsJsonParsed(SharedPreferences sharedPref) {
        boolean isParseDone = false;

        try {
            // This reads false when the key is absent or holds another type.
            isParseDone = sharedPref.getBoolean("is_json_parse_done", false);
        } catch (ClassCastException ex) {
            if (isDebugLogging()) {
                Log.d("MOODLE", "ClassCastException caught.");
            }
            ex.printStackTrace();
        }

        return isParseDone;
    }

    /**
     * Method for debug message logging for Moodle
     *
     * @return TRUE, if Debug mode is enable; OTHERWISE, false
     */
    protected static boolean isDebugLogging() {
        // Controlled by the log.tag.MOODLE system property. DEBUG ranks below INFO, so when this
        // is true, isInfoLogging is true as well.
        return Log.isLoggable("MOODLE", Log.DEBUG);
    }

    /**
     * Method for info message logging for Moodle
     *
     * @return TRUE, if Info logging is enabled; OTHERWISE, false
     */
    protected static boolean isInfoLogging() {
        return Log.isLoggable("MOODLE", Log.INFO);
    }
}
