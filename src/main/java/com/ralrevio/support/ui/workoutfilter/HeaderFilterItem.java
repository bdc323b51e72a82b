/*
 * Shows one header text line: each constructor inflates ui_filter_header_item into this
 * ConstraintLayout and keeps the ui_fh_header_type TextView, and setHeaderText replaces that
 * view's text. findCachedViewById and clearViewCache share a map from id to view that is created
 * on first use.
 */
package com.ralrevio.support.ui.workoutfilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ralrevio.boltcompanion.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;

/**
 * Header Filter Item
 */
public final class HeaderFilterItem extends ConstraintLayout {

    //Text view that shows the header type in the workout filter
    public @NotNull
    TextView headerType;

    //Cache of views looked up by id
    private HashMap viewCache;

    //Initial view of headerType
    private void initView(Context context) {
        // attachToRoot true adds the layout's views under this item, and the lookup below searches
        // them.
        View itemView = LayoutInflater.from(context).inflate(R.layout.ui_filter_header_item, this, true);

        if (itemView != null) {
            View findViewById = itemView.findViewById(R.id.ui_fh_header_type);
            Intrinsics.checkNotNullExpressionValue(findViewById, "it.findViewById(R.id.ui_fh_header_type)");
            headerType = (TextView) findViewById;
        }
    }

    @NotNull
    public final TextView getHeaderType() {
        // Throws UninitializedPropertyAccessException if no TextView was assigned.
        TextView textView = headerType;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("headerType");
        }
        return textView;
    }

    public final void setHeaderType(@NotNull TextView textView) {
        headerType = textView;
    }

    /**
     * Rejects a null string through Intrinsics before it reaches the view, then sets the text on
     * whichever TextView headerType currently holds.
     */
    public final void setHeaderText(@NotNull String headerTypeString) {
        Intrinsics.checkNotNullParameter(headerTypeString, "headerTypeString");
        TextView textView = headerType;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("headerType");
        }
        textView.setText(headerTypeString);
    }

    public HeaderFilterItem(@NotNull Context context) {
        super(context);
        this.initView(context);
    }

    public HeaderFilterItem(@NotNull Context context, @Nullable AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initView(context);
    }

    public HeaderFilterItem(@NotNull Context context, @Nullable AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initView(context);
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }

    }

    /**
     * Returns a cached view, or looks it up once and stores it; an id that resolves to null is
     * searched again on each call.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }

        View cached = (View) viewCache.get(id);
        View view = cached;
        if (cached == null) {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }

        return view;
    }
}
