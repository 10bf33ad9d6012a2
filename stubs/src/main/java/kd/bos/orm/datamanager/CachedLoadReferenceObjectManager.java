// Stand-in for the host platform's reference cache switch; the stand-in store keeps no cache.
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
    public static void disableRefBasedataCache(boolean disable) {
    }
}
