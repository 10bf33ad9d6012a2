// Stand-in for the host platform's archive route registry: in the stand-in store the archive routes are the keys that start with "archive".
package kd.bos.db.archive;

public class MCArchive {
    public static boolean isArchiveRoute(String routeKey) {
        return routeKey != null && routeKey.startsWith("archive");
    }
}
