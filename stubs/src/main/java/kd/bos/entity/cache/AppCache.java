// Stand-in of the platform for running this project.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A cache per app, kept in this JVM. */
public final class AppCache implements IAppCache {
    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new AppCache());
    }

    /** Empties every app's cache. */
    public static void clear() {
        APPS.clear();
    }

    @Override
    public void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        return key == null ? null : type.cast(values.get(key));
    }

    @Override
    public void remove(String key) {
        if (key != null) {
            values.remove(key);
        }
    }
}
