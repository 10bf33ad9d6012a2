// Stand-in for the host platform's log factory: every log writes to standard error, filling {}
// placeholders and printing a trailing exception.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public boolean isInfoEnabled() {
                return true;
            }

            // In this stub, debug drops every message and isInfoEnabled is always true, whereas
            // the platform's log follows its configured level for both.
            @Override
            public void debug(String message, Object... args) {
            }

            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(String message, Throwable error) {
                write("ERROR", message, new Object[]{error});
            }

            private void write(String level, String message, Object[] args) {
                StringBuilder text = new StringBuilder(String.valueOf(message));
                Throwable error = null;
                for (Object arg : args == null ? new Object[0] : args) {
                    int at = text.indexOf("{}");
                    if (at >= 0) {
                        text.replace(at, at + 2, String.valueOf(arg));
                    } else if (arg instanceof Throwable) {
                        error = (Throwable) arg;
                    }
                }
                System.err.println(level + " " + owner.getSimpleName() + " - " + text);
                if (error != null) {
                    error.printStackTrace();
                }
            }
        };
    }
}
