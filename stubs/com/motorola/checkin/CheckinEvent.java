/*
 * Stand-in for the phone framework's checkin event, which a phone's system image provides and
 * CheckinEventWrapper reaches by reflection. Instead of recording the event for upload, publish
 * writes it as one log line, so a run shows each event the phone would record.
 */
package com.motorola.checkin;

import android.content.ContentResolver;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class CheckinEvent {

    public static final String LOG_TAG = "CheckinEvent";

    private final String mHeader;
    private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();

    public CheckinEvent(String tag, String id, String version, long timestamp) {
        mHeader = "tag=" + tag + " id=" + id + " version=" + version + " timestamp=" + timestamp;
    }

    public void setValue(String key, Object value) {
        mValues.put(key, value);
    }

    public void publish(ContentResolver cr) {
        StringBuilder line = new StringBuilder(mHeader);
        for (Map.Entry<String, Object> pair : mValues.entrySet()) {
            line.append(" [").append(pair.getKey()).append('=').append(pair.getValue()).append(']');
        }
        Log.i(LOG_TAG, line.toString());
    }
}
