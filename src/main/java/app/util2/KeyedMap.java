package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * A Map together with a precomputed list of its keys.
 */
public interface KeyedMap<K,V> {
    /**
     * In KeyedMapImpl this returns a new HashMap, so the caller's edits stay with the caller.
     */
    @NonNull Map<K, V> copyMap();
    @NonNull ListWrapper<K> keys();
    @Nullable V get(@NonNull K key);
}
