package app.util2;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An extension to ArrayList with useful 'safe' methods.
 *
 * Most of the "get" methods return null rather than throwing exceptions.
 * The "remove" methods return null (or false) if no such element existed.
 */
public class SafeList<T> extends ArrayList<T> {

    private static final long serialVersionUID = 1L;

    public SafeList() {}

    /**
     * Elements are appended one at a time in array order; an empty array gives an empty list.
     */
    public SafeList(@NonNull T[] items) {
        addAll(items);
    }

    public SafeList(@NonNull Collection<T> items) {
        super(items);
    }

    /**
     * Only the values are kept, in SparseArray index order, which is ascending key order; the keys
     * are dropped.
     */
    public SafeList(@NonNull SparseArray<T> sparseArray) {
        this.addAll(sparseArray);
    }

    public SafeList(@NonNull Iterator<T> iterator) {
        while (iterator.hasNext()) {
            add(iterator.next());
        }
    }

    /**
     * Inserts the element at the given index, or appends it if the index is out of range.
     */
    @Override
    public void add(int index, @Nullable T element) {
        // ArrayList throws for an index outside 0..size(), so an index like -1 or size()+3 appends
        // to the end instead of failing.
        try {
            super.add(index, element);
        } catch (Exception e) {
            add(element);
        }
    }

    public SafeList<T> addAll(@NonNull T[] items) {
        for (T item : items) {
            add(item);
        }
        return this;
    }

    public SafeList<T> addAll(@NonNull SparseArray<T> items) {
        for (int i = 0, size = items.size(); i < size; i++) {
            add(items.valueAt(i));
        }
        return this;
    }

    /**
     * Adds an element to the list only if it doesn't already exist in the SafeList() object.
     *
     * @return True if the element didn't already exist in the list.
     */
    public boolean addUnique(T element) {
        // Uses equals() through contains(), so the check is a linear scan; a null element is
        // handled like any other value.
        if (!contains(element)) {
            add(element);
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    public T get(int index) {
        // A null return cannot tell a stored null apart from an out-of-range index.
        return (index >= 0 && index < size()) ? super.get(index) : null;
    }

    @Nullable
    public T getFirst() {
        return size() > 0 ? get(0) : null;
    }

    /**
     * @param offset The last item is at offset 0.
     */
    @Nullable
    public T getLast(int offset) {
        int size = size();
        // Example: size 5, offset 1 gives index 3. An offset at or past size gives null.
        if (size > offset) {
            return get((size - 1)-offset);
        }
        return null;
    }

    @Nullable
    public T getLast() {
        return getLast(0);
    }

    @NonNull
    public T getNonNull(int index) {
        return get(index);
    }

    @NonNull
    public T getLastNonNull() {
        return getLast();
    }

    /**
     * Use this where a bad index must fail; the overridden get() returns null instead.
     */
    @Nullable
    public T getOrThrow(int index) {
        if (index < 0 || index >= size()) {
            throw new ArrayIndexOutOfBoundsException("Index " + index);
        }
        return super.get(index);
    }

    public boolean hasElements() {
        return !isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     *
     * @return First element in list, after removing it.  May be null if list is empty.
     */
    @Nullable
    public T popFirst() {
        // Returns null both for an empty list and for a stored null at the front.
        return isNotEmpty() ? remove(0) : null;
    }

    /**
     *
     * @return Last element in list, after removing it.  May be null if list is empty.
     */
    @Nullable
    public T popLast() {
        return isNotEmpty() ? remove(size()-1) : null;
    }

    /**
     * Removes an item from a list, provided the item exists.
     *
     * @param t The item to remove.
     * @return true if item was removed, false if item did not exist.
     */
    @Override
    public boolean remove(Object t) {
        try {
            return super.remove(t);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    @Nullable
    public T remove(int index) {
        // An out-of-range index returns null rather than throwing.
        try {
            return super.remove(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     *
     * @return Return the number of removals performed.  I.e., the number of items in the list matching the key.
     */
    public int removeAll(@NonNull T t) {
        // Execute an explicit loop since > 1 T may be present.
        int n = 0;
        // Each pass scans the list again, so the cost grows with the square of the size. Example:
        // [a, b, a] with t=a removes 2 and leaves [b].
        while (contains(t)) {
            remove(t);
            n++;
        }
        return n;
    }

    /**
     * Performs a sort which _allows_ duplicate elements.
     */
    public void sortKeepDups(@NonNull Comparator<T> comparator) {
        // Collections.sort is stable, so elements comparing equal keep their original relative
        // order.
        Collections.sort(this, comparator);
    }

    /**
     * Performs a sort which _disallows_ duplicate elements.
     * The first element encountered is always retained, and any following elements are removed.
     */
    public void sortRemoveDups(@NonNull Comparator<T> comparator) {
        // Sort
        Collections.sort(this, comparator);

        // Remove duplicates.
        T lastElement = null;
        // Duplicates are decided by the comparator returning 0, not by equals(). Sorting first
        // puts equal elements next to each other, so comparing with the last kept element is
        // enough. Because the sort is stable, the kept element is the one that came first.
        Iterator<T> iter = iterator();
        while (iter.hasNext()) {
            T currElement = iter.next();
            if (lastElement==null || comparator.compare(lastElement, currElement)!=0) {
                // not seen before
                lastElement = currElement;
            } else {
                // seen the current element, so remove it
                iter.remove();
            }
        }
    }
}
