/*
 * Holds items in a private SafeList that only its constructors fill and offers read access only,
 * so holders cannot add or remove items; copy() hands out a separate SafeList built from them.
 */
package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

/**
 * A wrapper around a SafeList that exposes read access to its items.
 */
public class ListWrapper<T> {

    private final @NonNull SafeList<T> items;

    public ListWrapper() {
        items = new SafeList<T>();
    }

    public ListWrapper(@NonNull T item) {
        items = new SafeList<T>();
        items.add(item);
    }

    public ListWrapper(@NonNull Collection<T> items){
        this.items = new SafeList<T>();
        this.items.addAll(items);
    }

    public @NonNull SafeList<T> copy() {
        return new SafeList<>(items);
    }

    /**
     * An out-of-range index, negative ones included, gives null rather than throwing, because
     * SafeList.get checks the bounds first.
     */
    public @Nullable T getAt(int index) {
        return items.get(index);
    }

    public @Nullable T getFirstItem() {
        return items.getFirst();
    }

    /**
     * Null on an empty list, via SafeList.getLast(0).
     */
    public @Nullable T getLastItem() {
        return items.getLast();
    }

    public @NonNull T getNonNullAt(int index) {
        return items.get(index);
    }

    public int indexOf(@Nullable T t) {
        return items.indexOf(t);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int size() {
        return items.size();
    }
}
