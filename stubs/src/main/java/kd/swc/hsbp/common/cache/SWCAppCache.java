// Stand-in for the salary platform's application cache: an in-process map per application,
// emptied with the stand-in store.
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.data.Store;

public class SWCAppCache implements ISWCAppCache {
    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>();

    static {
        Store.onReset(CACHES::clear);
    }

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String app) {
        return CACHES.computeIfAbsent(app, key -> new SWCAppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
