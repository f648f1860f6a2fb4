package com.jalvalin.anyscreen.util;

/**
 * Null-safe string checks used across the app.
 */
public class TextUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * True only for a non-null value of at least one character.
     */
    public static boolean has(CharSequence str) {
        return !isEmpty(str);
    }

    /**
     * Two nulls count as equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Equal only when the first has a value, so an empty MAC or key never matches.
     */
    public static boolean equalsValue(String a, String b) {
        return has(a) && a.equals(b);
    }

    /**
     * A null array counts as having no elements.
     */
    public static int sizeof(Object[] array) {
        return array == null ? 0 : array.length;
    }
}
