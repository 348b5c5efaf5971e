/*
 * Checks that MoodleMetrics publishes a set event only once and an error event with its code,
 * reading both back as log lines through Phone.checkinEvents.
 */
package com.motorola.moodles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class MoodleMetricsTest {

    @Test
    public void setEventIsPublishedOnceAndErrorWithItsCode() throws Exception {
        // The context must be set before anything is sent.
        MoodleMetrics.setContext(RuntimeEnvironment.getApplication());
        MoodleMetrics.addMoodleSetEvent("abcdefghijklmnopqrstuvwxyz0123", 1, new Date(0),
                new Date(86400000L));
        MoodleMetrics.sendMoodleSetEvent();
        List<String> events = Phone.checkinEvents();
        assertEquals(1, events.size());
        String event = events.get(0);
        assertTrue(event, event.startsWith("tag=MOT_DEVICE_MOODLE_STATS id=MoodleEvent version=1.0"));
        assertTrue(event, event.contains("[action=1]"));
        // The 30-character name arrives cut to its first 25 characters.
        assertTrue(event, event.contains("[name=abcdefghijklmnopqrstuvwxy]"));
        assertTrue(event, event.contains("[type=1]"));

        // The log still holds the first event, so a total of two afterwards means the repeated
        // send published nothing and the error event was the only new one.
        MoodleMetrics.sendMoodleSetEvent();
        MoodleMetrics.sendMoodleError("JSON_FAIL", 2);
        events = Phone.checkinEvents();
        assertEquals(2, events.size());
        assertTrue(events.get(1), events.get(1).contains("id=MoodleError"));
        assertTrue(events.get(1), events.get(1).contains("[error=2]"));
        assertTrue(events.get(1), events.get(1).contains("[name=JSON_FAIL]"));
    }
}
