package mc.chronantivpn.hu.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

// Thread-safe cache map used from the join, fetch and command threads.
public class CustomMap<K, V> {

    /**
     * ConcurrentHashMap rejects null keys and values, so every method here checks for null instead
     * of letting the map throw.
     */
    private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<>();

    public V get(final K key) {
        return key == null ? null : map.get(key);
    }

    public V getOrDefault(final K key, final V defaultValue) {
        final V value = get(key);
        return value != null ? value : defaultValue;
    }

    public boolean containsKey(final K key) {
        return key != null && map.containsKey(key);
    }

    // Stores the value and returns it
    public V store(final K key, final V value) {
        // A null key stores nothing, and a null value removes the entry because the map cannot
        // hold null.
        if (key != null) {
            if (value != null) {
                map.put(key, value);
            } else {
                map.remove(key);
            }
        }
        return value;
    }

    // Returns the stored value, or computes, stores and returns it (computed outside any lock: it may fetch from the web)
    public V storeIfAbsent(final K key, final Supplier<? extends V> supplier) {
        final V value = get(key);
        if (value != null) {
            return value;
        }
        // Two threads missing the same key may both run the supplier. putIfAbsent keeps the first
        // result, and both callers return that stored value.
        final V newValue = supplier.get();
        if (key == null || newValue == null) {
            return newValue;
        }
        final V previous = map.putIfAbsent(key, newValue);
        return previous != null ? previous : newValue;
    }

    // The stored keys
    public Set<K> keySet() {
        return map.keySet();
    }
}
