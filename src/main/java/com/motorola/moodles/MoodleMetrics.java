/*
 * Turns moodle set, unset, error and play activity into key-value tables and publishes each as a
 * check-in event through CheckinEventWrapper on a new background thread. setContext must be called
 * before any send, because buildAndSendCheckinEvent gets its content resolver from the static
 * context. Set events take two calls: addMoodleSetEvent fills the shared static table, and
 * sendMoodleSetEvent publishes it and then clears it. The other events build their own table and
 * send it at once.
 */
package com.motorola.moodles;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Metrics helper functions for use in Moodle apps and service.
 */

public final class MoodleMetrics {

    /**
     * Pending set event, replaced by each addMoodleSetEvent and nulled after sending, so a send
     * with no add before it publishes nothing.
     */
    private static Hashtable<String, Object> mEventPairTable;
    private static Context mContext;

    private MoodleMetrics() {
    }

    protected static void setContext(Context context) {
        mContext = context;
    }

    /**
     * Returns null for null, otherwise at most the first 25 characters; a 30-character name keeps
     * characters 0 to 24. Hashtable rejects null values, so a null name makes the callers below
     * throw NullPointerException.
     */
    protected static String nameMax(String name) {
        String tag = null;
        if (name == null) {
            return tag;
        }
        if (name.length() > 25) {
            tag = name.substring(0, 25);
        } else {
            tag = name;
        }
        return tag;
    }

    protected static void addMoodleSetEvent(String name, int type, Date start, Date end) {
        mEventPairTable = new Hashtable<String, Object>();
        // Action 1 marks a set; unset events use 0.
        mEventPairTable.put("action", 1);
        mEventPairTable.put("name", nameMax(name));
        mEventPairTable.put("type", type);
        mEventPairTable.put("start", MoodleUtils.convertDateToString(start));
        mEventPairTable.put("end", MoodleUtils.convertDateToString(end));
    }

    protected static void sendMoodleSetEvent() {
        buildAndSendCheckinEvent("MOT_DEVICE_MOODLE_STATS", "MoodleEvent", mEventPairTable);
        // The table was already handed to the thread, so clearing the field here does not affect
        // that publish.
        mEventPairTable = null;
    }

    protected static void sendMoodleUnsetEvent(String name, int type, Date start, Date end) {
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put("action", 0);
        hash.put("name", nameMax(name));
        hash.put("type", type);
        hash.put("start", MoodleUtils.convertDateToString(start));
        hash.put("end", MoodleUtils.convertDateToString(end));
        buildAndSendCheckinEvent("MOT_DEVICE_MOODLE_STATS", "MoodleEvent", hash);
    }

    protected static void sendMoodleError(String name, int error) {
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put("name", nameMax(name));
        hash.put("error", error);
        buildAndSendCheckinEvent("MOT_DEVICE_MOODLE_STATS", "MoodleError", hash);
    }

    protected static void sendMoodlePlay(String name) {
        Hashtable<String, Object> hash = new Hashtable<String, Object>();
        hash.put("name", nameMax(name));
        buildAndSendCheckinEvent("MOT_DEVICE_MOODLE_STATS", "MoodlePlay", hash);
    }

    // do actual checkin event creation and publishing
    private static void buildAndSendCheckinEvent(final String tag,
            final String id, final Hashtable<String, Object> table) {

        // check if nothing to send
        if (table == null || table.isEmpty()) {
            if (MoodleUtils.isDebugLogging()) {
                Log.d("MOODLE", "No instrumentation.");
            }
            return;
        }

        // mContext must already be set by setContext; the resolver is taken on the calling thread.
        final ContentResolver cr = mContext.getContentResolver();
        // run it in new thread
        new Thread() {
            @Override
            public void run() {
                String version = "1.0";

                // check if the proxy is initialized yet or not
                if (!CheckinEventWrapper.isInitialized()) {
                    // Events are dropped silently while the check-in proxy is not ready.
                    return;
                }

                try {
                    Iterator<String> keyIterator = table.keySet().iterator();
                    long timestamp = System.currentTimeMillis();

                    // create an event and set the header
                    CheckinEventWrapper event = new CheckinEventWrapper();
                    // The header carries the tag, the id, a fixed "1.0" version and the time the
                    // thread runs.
                    boolean ok = event.setHeader(tag, id, version, timestamp);
                    if (!ok) {
                        // return if event wasn't properly set up
                        return;
                    }

                    // set list of key-value pairs for the event
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next();
                        // Every table entry becomes one event value, in Hashtable iteration order.
                        event.setValue(key, table.get(key));
                    }

                    // publish it and poof! it's done
                    event.publish(cr);

                    if (MoodleUtils.isDebugLogging()) {
                        Log.d("MOODLE", "publish event: tag = " + tag
                                + ", id = " + id + ", version = " + version
                                + ", timestamp = " + timestamp);
                    }
                } catch (Exception ex) {
                    Log.e("MOODLE", "CheckinEvent exception: " + ex.toString());
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
