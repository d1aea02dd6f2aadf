/*
 * A map whose readers see a whole snapshot without locking: each write copies the current map,
 * changes the copy and publishes it through the volatile field.
 */
package com.dralario.crates.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Copy-on-write map: reads are lock-free; writers copy before publishing. */
public final class CowMap<K, V> extends AbstractMap<K, V> {
    private volatile Map<K, V> map = new LinkedHashMap<>();

    @Override public V get(Object key) { return map.get(key); }
    @Override public boolean containsKey(Object key) { return map.containsKey(key); }
    @Override public int size() { return map.size(); }

    /**
     * Synchronized so that two writers cannot both copy the same snapshot and lose one update.
     */
    @Override public synchronized V put(K key, V value) {
        Map<K, V> next = new LinkedHashMap<>(map);
        V old = next.put(key, value);
        map = next;
        return old;
    }

    @Override public synchronized V remove(Object key) {
        // Skips the copy when the key is absent.
        if (!map.containsKey(key)) return null;
        Map<K, V> next = new LinkedHashMap<>(map);
        V old = next.remove(key);
        map = next;
        return old;
    }

    @Override public synchronized void clear() { map = new LinkedHashMap<>(); }

    /**
     * Views the snapshot current at the call; later writes do not affect an iteration in progress,
     * and the view rejects changes.
     */
    @Override public Set<Entry<K, V>> entrySet() { return Collections.unmodifiableMap(map).entrySet(); }
}
