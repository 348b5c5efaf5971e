package com.motorola.moodles;

import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Helper class that uses reflection to access SystemProperties,
 * which is hidden in the public SDK.
 */
public class SystemPropertiesWrapper {

    /**
     * The reflected SystemProperties.get is cached after the first successful lookup. A failed
     * lookup is retried on every call.
     */
    private static Method sGetMethod;

    /**
     * Gets property from the system
     *
     * @param property name of the property
     * @param def default value is returned if property is not found
     * @return property value or default value if property was not found
     */
    public static String getProperty(final String property, final String def) {
        if (initialize()) {
            return invokeMethod(property, def);
        } else {
            return def;
        }
    }

    private static String invokeMethod(final String property, final String def) {
        String value = def;
        try {
            // SystemProperties.get is static, so the receiver is null.
            value = (String) sGetMethod.invoke(null, property, def);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // A null or empty result falls back to def, so a property set to "" reads as the default.
        return !TextUtils.isEmpty(value) ? value : def;
    }

    private static boolean initialize() {
        if (sGetMethod == null) {
            try {
                final Class<?> sPClass = Class.forName("android.os.SystemProperties");
                sGetMethod = sPClass.getMethod("get", String.class, String.class);
                return sGetMethod != null;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }
}
