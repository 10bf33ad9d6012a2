// Stand-in for the host platform's archive creation lock: runs a call while holding the lock of a key (a table name, case-insensitive).
package kd.bos.archive.tablemanager;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ArchiveLockCreateCall {
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    public static void lockAndCall(String key, Call call) throws SQLException {
        synchronized (LOCKS.computeIfAbsent(key.toLowerCase(Locale.ROOT), k -> new Object())) {
            call.call();
        }
    }

    /** The work done under the lock. */
    public interface Call {
        void call() throws SQLException;
    }
}
