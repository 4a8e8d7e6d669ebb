// Stand-in for the archive platform's cache (mellevex.util.Cache): up to size entries, each kept for
// expiry milliseconds after it was put; when full, the least recently used entry goes.
package mellevex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class Cache<K, V> {
    private final long expiry;
    private final Map<K, Object[]> entries;

    public Cache(int size, long expiry) {
        this.expiry = expiry;
        this.entries = new LinkedHashMap<K, Object[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, Object[]> eldest) {
                return size() > size;
            }
        };
    }

    /** The value put under key, or null when there is none or it has expired. */
    @SuppressWarnings("unchecked")
    public synchronized V get(K key) {
        Object[] entry = entries.get(key);
        if (entry == null || System.currentTimeMillis() > (Long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return (V) entry[0];
    }

    public synchronized void put(K key, V value) {
        entries.put(key, new Object[] { value, System.currentTimeMillis() + expiry });
    }
}
