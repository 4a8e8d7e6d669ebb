// Stand-in for the archive platform's cache (mellevex.util.Cache): at most size entries, the least
// recently used dropped first; an entry older than expiryMs is gone.
package mellevex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<K, V> {
    private final int size;
    private final long expiryMs;
    private final LinkedHashMap<K, Object[]> map;

    public Cache(int size, long expiryMs) {
        this.size = size;
        this.expiryMs = expiryMs;
        this.map = new LinkedHashMap<K, Object[]>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<K, Object[]> eldest) {
                return size() > Cache.this.size;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public synchronized V get(K key) {
        Object[] e = map.get(key);
        if (e == null) {
            return null;
        }
        if (System.currentTimeMillis() - (Long) e[0] > expiryMs) {
            map.remove(key);
            return null;
        }
        return (V) e[1];
    }

    public synchronized void put(K key, V value) {
        map.put(key, new Object[] { System.currentTimeMillis(), value });
    }
}
