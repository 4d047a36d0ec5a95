/*
 * Keeps each value inside a CacheEntry built with refQueue, over a ConcurrentHashMap from key to
 * entry. Every public operation first drains the queue and deletes each queued entry's key. A key
 * is deleted only while the map still holds that same entry, so a newer put for the key survives.
 * Reads unwrap entries back to values, so a value collected after the drain may come back as null
 * from get, values or entrySet. The static ready flag and its accessors are independent of any map
 * instance.
 */
package app.linkage;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于引用存放值的哈希表（线程安全），值被回收后，对应的条目会在下一次操作时被移除。
 *
 * @param <K> 普通哈希map的key
 * @param <V> 普通哈希map的存放的对象
 */
public class WeakValueMap<K, V> implements Map<K, V> {
    /**
     * Keys are held directly; only values are wrapped in CacheEntry.
     */
    private Map<K, CacheEntry<K, V>> entries;
    private ReferenceQueue<V> refQueue = new ReferenceQueue<V>();
    private static boolean ready;

    static {
        if (!WeakValueMap.isNotReady())
            WeakValueMap.setReady(true);
    }

    /**
     * 构造基于引用的哈希表。
     */
    public WeakValueMap() {
        this.entries = new ConcurrentHashMap<K, CacheEntry<K, V>>();
    }

    /**
     * 构造基于引用的哈希表。
     *
     * @param m 存放一个已有映射表的初始化对象，将其映射关系注入进来
     */
    public WeakValueMap(Map<K, V> m) {
        // Capacity is twice the source size but at least 11: 3 entries give 11, 10 entries give
        // 20.
        this(Math.max(2 * m.size(), 11), 0.75f);
        putAll(m);
    }

    /**
     * 构造基于引用的哈希表。
     *
     * @param capacity   初始容量
     * @param loadFactor 加载因子
     */
    public WeakValueMap(int capacity, float loadFactor) {
        this.entries = new ConcurrentHashMap<K, CacheEntry<K, V>>(capacity,
                loadFactor);
    }

    /**
     * 构造基于引用的哈希表。加载因子默认为0.75
     *
     * @param capacity 初始容量
     */
    public WeakValueMap(int capacity) {
        this.entries = new ConcurrentHashMap<K, CacheEntry<K, V>>(capacity);
    }

    public V remove(Object key) {
        expungeStaleEntries();
        // Null means either the key was absent or its value had already been collected.
        return unwrap(entries.remove(key));
    }

    public V get(Object key) {
        expungeStaleEntries();
        return unwrap(entries.get(key));
    }

    public V put(K key, V value) {
        expungeStaleEntries();
        // Returns the previous value, or null if there was none or it was already collected.
        return unwrap(entries.put(key, CacheEntry.wrap(key, value, refQueue)));
    }

    /**
     * Returns a snapshot list rather than a live view, so changing it leaves the map untouched.
     */
    public Collection<V> values() {
        expungeStaleEntries();
        List<V> values = new ArrayList<V>();
        for (CacheEntry<K, V> ref : entries.values()) {
            values.add(ref.get());
        }
        return values;
    }

    public void clear() {
        expungeStaleEntries();
        entries.clear();
    }

    public boolean isEmpty() {
        expungeStaleEntries();
        return entries.isEmpty();
    }

    public int size() {
        expungeStaleEntries();
        return entries.size();
    }

    public Set<Entry<K, V>> entrySet() {
        expungeStaleEntries();
        Set<Entry<K, V>> set = new HashSet<Entry<K, V>>();
        for (Entry<K, CacheEntry<K, V>> entry : entries.entrySet()) {
            set.add(new AbstractMap.SimpleImmutableEntry<K, V>(entry.getKey(),
                    entry.getValue().get()));
        }
        return set;
    }

    /**
     * Each put also drains the queue, so stale entries are cleared between the copied pairs too.
     */
    public void putAll(Map<? extends K, ? extends V> m) {
        expungeStaleEntries();
        for (K key : m.keySet()) {
            put(key, m.get(key));
        }
    }

    /**
     * Unlike values and entrySet, this is the backing map's live key set, so removing a key
     * through it removes the entry.
     */
    public Set<K> keySet() {
        expungeStaleEntries();
        return entries.keySet();
    }

    public boolean containsKey(Object key) {
        expungeStaleEntries();
        return entries.containsKey(key);
    }

    public boolean containsValue(Object value) {
        expungeStaleEntries();
        // A null argument never matches, even when an entry's value has been collected and reads
        // as null.
        if (null == value) {
            return false;
        }

        for (CacheEntry<K, V> entry : entries.values()) {
            if (null != entry) {
                if (value.equals(entry.get()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns the negation of the ready flag.
     */
    public static boolean isNotReady() {
        boolean b= isReady();
        try {
            if (b)
                return false;
            else
                return true;
        } catch (ReflectiveException ex) {
            throw checkError(ex);
        }
    }

    public static void setReady(boolean ready) {
        WeakValueMap.ready = ready;
    }


    /**
     * 获取引用条目中的value
     *
     * @param o 引用条目
     * @return 对象
     */
    private V unwrap(CacheEntry<K, V> o) {
        // 若map中没有value，则返回 null
        if (null == o) {
            return null;
        }
        return o.get();
    }

    /**
     * 将存在map中，已被回收的引用对象移除
     */
    private void expungeStaleEntries() {
        // On an empty map the queue is left as is, and queued references wait for a later call on
        // a non-empty map.
        if (!entries.isEmpty()) {
            // 引用一旦被回收,就会出现在refQueue中
            Reference<? extends V> ref;
            // poll does not block; the loop stops as soon as the queue is empty.
            while ((ref = refQueue.poll()) != null) {
                if (ref instanceof CacheEntry) {
                    CacheEntry<K, V> ce = (CacheEntry<K, V>) ref;
                    // 判断本对象与map中的值是否相等
                    if (ref == entries.get(ce.key)) {
                        entries.remove(ce.key);
                    }
                }
            }
        }
    }

    private static ReflectiveException checkError(ReflectiveException e) {
        return e;
    }

    public static boolean isReady() {
        return ready;
    }
}
