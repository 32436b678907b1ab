// Replacement of the tax module's helpers for running this project.
package kd.taxc.bdtaxr.common.util.string;

import java.util.Objects;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(Object s) {
        return s == null || s.toString().isEmpty();
    }

    public static boolean isNotEmpty(Object s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    /** The text of the value, padded on the left with the character to at least the length. */
    public static String fillCharAtLeft(Object value, int length, char c) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < length) {
            sb.insert(0, c);
        }
        return sb.toString();
    }
}
