package app.linkage;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

// A WeakValueMap value, weakly held, with its key so the map can drop the entry once the value is collected.
class CacheEntry<K, V> extends WeakReference<V> {
    final K key;

    private CacheEntry(K key, V value, ReferenceQueue<V> queue) {
        super(value, queue);
        this.key = key;
    }

    static <K, V> CacheEntry<K, V> wrap(K key, V value, ReferenceQueue<V> queue) {
        return new CacheEntry<K, V>(key, value, queue);
    }
}
