/*
 * Keeps a size-capped map whose entries are dropped once they sit unread longer than idleNanos,
 * and counts expiry evictions and size evictions separately. The LinkedHashMap runs in access
 * order, so each read or insert moves an entry to the end, and evictBySize removes from the head,
 * the least recently used entry. Expiry is checked lazily, only when a key is read.
 */
package org.lorrevia.sky_archipelago.worldgen.generator.structure.v2.common.registry;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

public final class BoundedTimedCache<K, V> {
    private final int maximumSize;
    private final long idleNanos;
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75F, true);
    private long expiryEvictions;
    private long sizeEvictions;

    public BoundedTimedCache(int maximumSize, long idleNanos) {
        this.maximumSize = maximumSize;
        this.idleNanos = idleNanos;
    }

    public synchronized V get(K key) {
        long now = System.nanoTime();
        Entry<V> entry = this.entries.get(key);
        if (entry == null) {
            return null;
        }
        // An entry idle past the limit is removed here and reported as absent, exactly like a key
        // that was never stored.
        if (now - entry.lastAccessNanos > this.idleNanos) {
            this.entries.remove(key);
            this.expiryEvictions++;
            return null;
        }
        entry.lastAccessNanos = now;
        return entry.value;
    }

    /**
     * The supplier runs outside the lock, so two threads can compute the same key; the second
     * check under the lock keeps whichever value was stored first and discards the later one.
     */
    public V computeIfAbsent(K key, Supplier<V> supplier) {
        V cached = get(key);
        if (cached != null) {
            return cached;
        }

        V value = supplier.get();
        synchronized (this) {
            cached = get(key);
            if (cached != null) {
                return cached;
            }
            this.entries.put(key, new Entry<>(value, System.nanoTime()));
            evictBySize();
            return value;
        }
    }

    private void evictBySize() {
        // With a maximumSize of 0 or less, every insert is evicted straight away.
        while (this.entries.size() > this.maximumSize) {
            K oldest = this.entries.keySet().iterator().next();
            this.entries.remove(oldest);
            this.sizeEvictions++;
        }
    }

    /**
     * Returns the live existing value and stores nothing; otherwise stores the new value and
     * returns null, the same contract as Map.putIfAbsent.
     */
    public synchronized V putIfAbsent(K key, V value) {
        V cached = get(key);
        if (cached != null) {
            return cached;
        }
        this.entries.put(key, new Entry<>(value, System.nanoTime()));
        evictBySize();
        return null;
    }

    public synchronized boolean containsKey(K key) {
        return get(key) != null;
    }

    public synchronized int size() {
        return this.entries.size();
    }

    public synchronized long expiryEvictions() {
        return this.expiryEvictions;
    }

    public synchronized long sizeEvictions() {
        return this.sizeEvictions;
    }

    public synchronized void clear() {
        this.entries.clear();
        this.expiryEvictions = 0L;
        this.sizeEvictions = 0L;
    }

    private static final class Entry<V> {
        private final V value;
        private long lastAccessNanos;

        private Entry(V value, long lastAccessNanos) {
            this.value = value;
            this.lastAccessNanos = lastAccessNanos;
        }
    }
}
