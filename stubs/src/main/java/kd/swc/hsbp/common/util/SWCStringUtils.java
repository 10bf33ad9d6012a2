// Stand-in for the salary platform's null-safe text checks.
package kd.swc.hsbp.common.util;

import java.util.Objects;

public class SWCStringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
