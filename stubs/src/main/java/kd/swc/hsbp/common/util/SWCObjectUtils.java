// Stand-in for the salary platform's null check.
package kd.swc.hsbp.common.util;

public class SWCObjectUtils {
    public static boolean isEmpty(Object object) {
        return object == null;
    }
}
