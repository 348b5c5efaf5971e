/*
 * Reaches the framework's checkin event by reflection. isInitialized looks up the class once and
 * caches its constructor and its setValue and publish methods; setHeader builds an event, setValue
 * adds pairs to it and publish hands it over. The calls must come in that order: calling setValue
 * or publish before a successful setHeader invokes on a null event or a null method and throws
 * NullPointerException.
 */
package com.motorola.moodles;

import android.content.ContentResolver;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class that uses reflection to access the phone framework's checkin event,
 * which is hidden in the public SDK.
 */
public class CheckinEventWrapper {

    /**
     * Resolved with Class.forName at run time, so nothing in the build needs this class.
     */
    private static final String CHECKIN_EVENT_CLASS = "com.motorola.checkin.CheckinEvent";

    /**
     * The reflected members are cached after the first successful lookup. A failed lookup is
     * retried on every call.
     */
    private static Constructor<?> sConstructor;
    private static Method sSetValueMethod;
    private static Method sPublishMethod;

    // The framework event made by setHeader.
    private Object mEvent;

    /**
     * @return true once the framework's checkin event class and the members used are found
     */
    public static boolean isInitialized() {
        if (sPublishMethod == null) {
            try {
                final Class<?> eventClass = Class.forName(CHECKIN_EVENT_CLASS);
                sConstructor = eventClass.getConstructor(String.class, String.class,
                        String.class, long.class);
                sSetValueMethod = eventClass.getMethod("setValue", String.class, Object.class);
                // Found last, so a partial lookup leaves it null and is tried again.
                sPublishMethod = eventClass.getMethod("publish", ContentResolver.class);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return sPublishMethod != null;
    }

    /**
     * Makes the framework event.
     *
     * @return false if the event could not be made
     */
    public boolean setHeader(String tag, String id, String version, long timestamp) {
        // Cleared first, so that a failed call does not leave the previous event to be filled and
        // published.
        mEvent = null;
        if (isInitialized()) {
            try {
                // An exception thrown by the constructor itself arrives wrapped in
                // InvocationTargetException; like the other failures, it is printed and leaves
                // mEvent null, so setHeader returns false.
                mEvent = sConstructor.newInstance(tag, id, version, timestamp);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return mEvent != null;
    }

    /**
     * Adds one key-value pair to the event.
     */
    public void setValue(String key, Object value) throws IllegalAccessException,
            InvocationTargetException {
        // An exception thrown by the framework's own setValue reaches the caller wrapped in
        // InvocationTargetException.
        sSetValueMethod.invoke(mEvent, key, value);
    }

    /**
     * Hands the event to the framework.
     */
    public void publish(ContentResolver cr) throws IllegalAccessException,
            InvocationTargetException {
        sPublishMethod.invoke(mEvent, cr);
    }
}
