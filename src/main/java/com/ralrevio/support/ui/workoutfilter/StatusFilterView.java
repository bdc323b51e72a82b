/*
 * Shows a filter status line with a description text and an icon button. Each constructor inflates
 * ui_filter_status_view into this ConstraintLayout and keeps references to its ui_fs_desc TextView
 * and ui_fs_icon ImageButton. setFilterText writes to the text, and getFilterButton exposes the
 * button so callers can attach their own handling. The view cache methods keep a map from id to
 * view that is created on first use.
 */
package com.ralrevio.support.ui.workoutfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;

/**
 * Status Filter View
 */
public final class StatusFilterView extends ConstraintLayout {

    //Text view that shows the filter description
    private TextView filterText;
    //Filter icon button
    public @NotNull
    ImageButton filterButton;

    //Cache of views looked up by id
    private HashMap viewCache;

    //Initial view of Status Filter
    private void initView(Context context) {
        // attachToRoot true adds the layout's views under this view, so the lookups below search
        // them.
        View itemView = LayoutInflater.from(context).inflate(R.layout.ui_filter_status_view, this, true);

        if (itemView != null) {
            View findViewById = itemView.findViewById(R.id.ui_fs_desc);
            Intrinsics.checkNotNullExpressionValue(findViewById, "it.findViewById(R.id.ui_fs_desc)");
            this.filterText = (TextView) findViewById;
            // Both views must exist in the layout: checkNotNullExpressionValue throws if either
            // lookup returns null.
            View iconView = itemView.findViewById(R.id.ui_fs_icon);
            Intrinsics.checkNotNullExpressionValue(iconView, "it.findViewById(R.id.ui_fs_icon)");
            this.filterButton = (ImageButton) iconView;
        }

    }

    @NotNull
    public final ImageButton getFilterButton() {
        ImageButton button = this.filterButton;
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("filterButton");
        }

        return button;
    }

    public final void setFilterButton(@NotNull ImageButton button) {
        this.filterButton = button;
    }

    /**
     * filterText has no getter, so this is the only way callers can change the description. A null
     * argument is rejected before the view is touched.
     */
    public final void setFilterText(@NotNull String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        TextView textView = this.filterText;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("filterText");
        }

        textView.setText(text);
    }

    public StatusFilterView(@NotNull Context context) {
        super(context);
        this.initView(context);
    }

    public StatusFilterView(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initView(context);
    }

    public StatusFilterView(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initView(context);
    }

    /**
     * Empties the cache so the next lookup searches the view tree again.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Creates the map on first call and stores each lookup result. Because a stored null reads
     * back as missing, an id with no view is searched again every time.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View cached = (View) viewCache.get(id);
        View view = cached;
        if (cached == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }
}
