/*
 * Reads a JSON stream of moodle entries and inserts each usable entry as a row in MoodleProvider's
 * moodle table. parseJson reads the whole stream into one string with readFromFile, parses it and
 * passes the "moodle" array to processJson. processJson checks each object with
 * validateJsonFields, turns its dates into milliseconds and inserts the row through the content
 * resolver with is_current set to 0. The Context given to the constructor is what reaches that
 * resolver.
 */
package com.motorola.moodles;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoodleJsonHelper {

    /**
     * Used only to reach the content resolver for inserts.
     */
    private Context mContext;

    public MoodleJsonHelper(Context context) {
        mContext = context;
    }

    // process moodle json file
    protected void parseJson(InputStream moodleFile) throws JSONException {
        // readFromFile logs and swallows read errors and returns whatever it read, so a failed
        // read arrives here as empty text and is reported by the JSONException below.
        String inputString = readFromFile(moodleFile);

        if (MoodleUtils.isDebugLogging()) {
            Log.d("MOODLE", "INPUT: " + inputString);
        }

        if (inputString == null || inputString.isEmpty()) {
            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "INPUT STRING IS NULL OR EMPTY.");
            }
            throw new JSONException("String is null or empty.");
        }

        // Malformed JSON throws JSONException from this constructor to the caller.
        JSONObject moodle = new JSONObject(inputString);
        // A missing or non-array "moodle" key gives null here, which processJson treats as nothing
        // to insert.
        JSONArray moodleArray = moodle.optJSONArray("moodle");

        processJson(moodleArray);
    }

    // process the entries of the moodle json array
    private void processJson(JSONArray moodleArray) throws JSONException {
        if (moodleArray == null) {
            return;
        }

        for (int i = 0; i < moodleArray.length(); i++) {
            // Elements that are not objects are skipped.
            JSONObject moodleObj = moodleArray.optJSONObject(i);
            if (moodleObj == null) {
                continue;
            }
            // A missing name, event_type, start_date or end_date key throws JSONException out of
            // parseJson and ends the loop, while rows inserted for earlier entries stay.
            String name = moodleObj.getString("name");
            int eventType = moodleObj.getInt("event_type");
            String startDate = moodleObj.getString("start_date");
            String endDate = moodleObj.getString("end_date");

            // Empty strings or an event type other than 1 or 2 skip just this entry.
            if (startDate == null || endDate == null || !validateJsonFields(name, eventType,
                    startDate, endDate)) {
                if (MoodleUtils.isDebugLogging()) {
                    Log.d("MOODLE",
                            "start date is null or empty OR, name: " + name
                            + "\nend date is null or empty OR\n"
                            + "name is null or empty OR"
                            + "\nevent type is neither preloaded nor OTA.");
                }

                continue;
            }

            // Start Date
            long startDateMilli;
            long endDateMilli;

            // With "now", the start is the current moment and end_date is read as a whole number
            // of days. For example, "3" gives 00:00:00 local time three calendar days ahead. A
            // non-numeric end_date throws NumberFormatException out of parseJson.
            if (startDate.equals("now")) {
                Calendar endDateCal = Calendar.getInstance();
                startDateMilli = endDateCal.getTimeInMillis();
                endDateCal.add(Calendar.DATE, Integer.parseInt(endDate));
                endDateCal.set(Calendar.HOUR_OF_DAY, 0);
                endDateCal.set(Calendar.MINUTE, 0);
                endDateCal.set(Calendar.SECOND, 0);
                endDateMilli = endDateCal.getTimeInMillis();
            }
            else {
                // The check below treats a result of 0 from this conversion as unusable.
                startDateMilli = MoodleUtils.convertStringDateToMilliseconds(startDate);
                // End Date
                endDateMilli = MoodleUtils.convertStringDateToMilliseconds(endDate);
            }

            // An entry whose start or end came back as 0 is dropped without a log.
            if (startDateMilli != 0 && endDateMilli != 0) {
                // Populate table
                ContentValues newMoodle = new ContentValues();
                newMoodle.put("start_date", startDateMilli);
                newMoodle.put("end_date", endDateMilli);
                newMoodle.put("event_type", eventType);
                newMoodle.put("name", name);
                newMoodle.put("is_current", 0);

                mContext.getContentResolver().insert(MoodleProvider.MOODLE_TABLE_URI,
                        newMoodle);
            }
        }
    }

    // Validate Json Fields
    private boolean validateJsonFields(String name, int eventType, String startDate, String endDate) {
        // Accepts only when all three strings are non-empty and the type is 1 or 2, so type 3 or a
        // blank name is rejected.
        if ((startDate == null || startDate.isEmpty())
                || (endDate == null || endDate.isEmpty())
                || (name == null || name.isEmpty())
                || (eventType != 1
                        && eventType != 2)) {
            return false;
        }
        return true;
    }

    /**
     * Appends lines with their line breaks removed and decodes with the platform default charset.
     * Any exception ends reading early and returns the partial text. Closing the reader also
     * closes the caller's stream.
     */
    private String readFromFile(InputStream moodleFile) {
        BufferedReader input = null;
        StringBuilder retString = new StringBuilder();

        try {
            input = new BufferedReader(new InputStreamReader(moodleFile));
            String line = "";
            while ((line = input.readLine()) != null) {
                retString.append(line);
            }
        } catch (FileNotFoundException e) {
            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "FileNotFoundException while reading file.");
            }
        } catch (IOException e) {
            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "IOException while reading file.");
            }
        } catch (Exception e) {
            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "Exception while reading file.");
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    if (MoodleUtils.isDebugLogging()) {
                        Log.d("MOODLE", "IOException while closing file.");
                    }
                    e.printStackTrace();
                } catch (Exception e) {
                    if (MoodleUtils.isDebugLogging()) {
                        Log.d("MOODLE", "Exception while closing file.");
                    }
                    e.printStackTrace();
                }
            }
        }

        return retString.toString();
    }

}
