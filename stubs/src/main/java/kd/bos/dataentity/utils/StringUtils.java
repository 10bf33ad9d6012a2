// Stand-in for the host platform's null-safe text checks.
package kd.bos.dataentity.utils;

import java.util.Objects;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
