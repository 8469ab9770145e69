/*
 * Turns a flat varargs list of alternating String keys and values into an Android Bundle, choosing
 * the typed put method from each value's runtime type. Common types go through an explicit
 * instanceof chain; any other value is handed to findPutMethod, which searches Bundle's public
 * methods by reflection. Failures in that search surface as IllegalArgumentException.
 */
package com.solroria.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a {@link Bundle} from alternating key/value arguments.
 */
public final class BundleBuilder {

    /**
     * Maps each wrapper class to its primitive, so a boxed value can match a put method whose
     * parameter is the primitive type.
     */
    private static final Map<Class<?>, Class<?>> primitiveMap = new HashMap<Class<?>, Class<?>>();

    static {
        primitiveMap.put(Boolean.class, Boolean.TYPE);
        primitiveMap.put(Byte.class, Byte.TYPE);
        primitiveMap.put(Short.class, Short.TYPE);
        primitiveMap.put(Integer.class, Integer.TYPE);
        primitiveMap.put(Long.class, Long.TYPE);
        primitiveMap.put(Double.class, Double.TYPE);
        primitiveMap.put(Float.class, Float.TYPE);
    }

    /**
     * Public Bundle methods are fetched once at class load and reused by every findPutMethod call.
     */
    private static final Method[] bundleMethods = Bundle.class.getMethods();

    public static Bundle toBundle(final Object... args) {
        return buildBundle(args);
    }

    private static Bundle buildBundle(final Object... args) {
        final Bundle bundle = new Bundle();
        if (args != null) {
            // Arguments are read in pairs: an odd count throws ArrayIndexOutOfBoundsException on
            // the last key, and a non-String key throws ClassCastException.
            for (int i = 0; i < args.length; i += 2) {
                final String key = (String) args[i];
                final Object value = args[i + 1];
                if (value == null) {
                    // null values are skipped
                    continue;
                }

                // Parcelable is tested first, and String before CharSequence, so plain strings use
                // putString while other CharSequence values keep their type through
                // putCharSequence.
                if (value instanceof Parcelable) {
                    bundle.putParcelable(key, (Parcelable) value);
                } else if (value instanceof Boolean) {
                    bundle.putBoolean(key, ((Boolean) value).booleanValue());
                } else if (value instanceof Byte) {
                    bundle.putByte(key, ((Byte) value).byteValue());
                } else if (value instanceof Short) {
                    bundle.putShort(key, ((Short) value).shortValue());
                } else if (value instanceof Integer) {
                    bundle.putInt(key, ((Integer) value).intValue());
                } else if (value instanceof Long) {
                    bundle.putLong(key, ((Long) value).longValue());
                } else if (value instanceof Double) {
                    bundle.putDouble(key, ((Double) value).doubleValue());
                } else if (value instanceof Float) {
                    bundle.putFloat(key, ((Float) value).floatValue());
                } else if (value instanceof Character) {
                    bundle.putChar(key, ((Character) value).charValue());
                } else if (value instanceof String) {
                    bundle.putString(key, (String) value);
                } else if (value instanceof CharSequence) {
                    bundle.putCharSequence(key, (CharSequence) value);
                } else {
                    try {
                        // Any reflective failure, including a missing method, is rethrown as
                        // IllegalArgumentException naming the value's class.
                        final Method mtd = findPutMethod(value);

                        mtd.invoke(bundle, key, value);
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Values of type " + String.valueOf(value.getClass())
                                + " not supported yet", e);
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * Picks the first put method taking (String, X), where X is the value's exact class or its
     * mapped primitive. For example, an int[] value matches putIntArray(String, int[]). A class
     * whose put method declares only a supertype does not match.
     */
    private static Method findPutMethod(final Object value) {
        for (final Method mtd : bundleMethods) {
            final Class<?>[] params = mtd.getParameterTypes();
            if (params.length == 2 && mtd.getName().startsWith("put") && params[0].equals(String.class)
                    && (params[1].equals(value.getClass()) || params[1].equals(primitiveMap.get(value.getClass())))) {
                return mtd;
            }
        }
        throw new IllegalArgumentException("Values of type " + String.valueOf(value.getClass()) + " not supported yet");
    }

}
