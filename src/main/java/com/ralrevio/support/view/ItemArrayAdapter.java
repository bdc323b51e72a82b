package com.ralrevio.support.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ArrayAdapter that caters for {@link ItemArrayAdapter.ItemBinder}s.
 *
 * @param <T> An implementation of ItemBinder.
 */
public class ItemArrayAdapter<T extends ItemArrayAdapter.ItemBinder> extends ArrayAdapter<T> {

    /**
     * Defines and provides functionality for items in {@link ItemArrayAdapter}.
     */
    public interface ItemBinder {

        /**
         * @return the view type - must be a Integer value which is less than the view type count in the adapter.
         */
        int getViewType();

        /**
         * @return a newly inflated view.
         */
        @NonNull
        View createView(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent);

        /**
         * Binds this item to the passed view.
         *
         * @param view Assumed to have been created with {@link #createView(LayoutInflater, ViewGroup)}.
         */
        void bindView(@NonNull View view);
    }

    /**
     * Created once from the constructor's context and handed to every ItemBinder.createView call.
     */
    @NonNull
    private final LayoutInflater inflater;

    /**
     * Fixed at construction. Every item's getViewType() must fall in 0 to viewTypeCount - 1.
     */
    private final int viewTypeCount;

    /**
     * @param viewTypeCount the number of View types you choose to support
     */
    public ItemArrayAdapter(@NonNull Context context, int viewTypeCount) {
        // Resource 0 is never inflated, because getView is overridden and always delegates to the
        // items.
        super(context, 0);
        this.inflater = LayoutInflater.from(context);
        this.viewTypeCount = viewTypeCount;
    }

    /**
     * @return the type safe ItemBinder at position.
     */
    @NonNull
    public final T getItemAt(int position) {
        // Position must be within 0 to getCount() - 1.
        return super.getItem(position);
    }

    /**
     * Creates an adapter supporting a single view type.
     */
    public ItemArrayAdapter(@NonNull Context context) {
        this(context, 1);
    }

    /**
     * Delegate to {@link ItemBinder#getViewType()}.
     */
    @Override
    public final int getItemViewType(int position) {
        return getItemAt(position).getViewType();
    }

    /**
     * Delegate to {@link ItemBinder#createView(LayoutInflater, ViewGroup)} or {@link ItemBinder#bindView(View)}.
     */
    @Override
    @NonNull
    public final View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled convertView is passed straight to bindView. This relies on the list reusing
        // only views of the same view type, so each type's createView and bindView must agree on
        // the layout.
        T item = getItemAt(position);
        if (convertView == null) {
            convertView = item.createView(inflater, parent);
        }
        item.bindView(convertView);
        return convertView;
    }

    @Override
    public final int getViewTypeCount() {
        return viewTypeCount;
    }
}
