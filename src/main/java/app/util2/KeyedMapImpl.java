package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a Map together with a precomputed list of its keys.
 */
public class KeyedMapImpl<K,V> implements KeyedMap<K,V> {

    @NonNull
    private final Map<K,V> map;

    private @NonNull
    ListWrapper<K> keys;

    public KeyedMapImpl() {
        map = new HashMap<K,V>();
        keys = new ListWrapper<K>();
    }

    public KeyedMapImpl(@NonNull Map<K,V> map) {
        // Copies the map, so later changes to the caller's map do not reach this one.
        this.map = new HashMap<K, V>(map);
        // The key order follows HashMap iteration order, which is unspecified. keys is assigned
        // only in the constructors, so it matches the map for the object's lifetime.
        this.keys = new ListWrapper<K>(this.map.keySet());
    }

    /**
     * Create a copy of the map.
     *
     * This prevents accidental interference with the internal map.
     *
     * @return A copy of the internal map.
     */
    @Override
    public @NonNull Map<K, V> copyMap() {
        return new HashMap<>(map);
    }

    @Override
    @NonNull
    public ListWrapper<K> keys() {
        // Returns the shared wrapper; it gives read access only.
        return keys;
    }

    @Override
    @Nullable
    public V get(@NonNull K key) {
        return map.get(key);
    }

}
