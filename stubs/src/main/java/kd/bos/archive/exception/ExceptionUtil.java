// Stand-in for the host platform's archive exception helper: wrap() gives an unchecked exception to throw.
package kd.bos.archive.exception;

public class ExceptionUtil {
    public static RuntimeException wrap(Exception e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e.getMessage(), e);
    }
}
