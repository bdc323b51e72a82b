/*
 * A CardView whose corner radius, elevation and margins all follow one cardMode flag: 4dp when the
 * flag is on and 0 when it is off. The constructors read scv_card_mode from XML and apply the
 * metrics, and setCardMode and onAttachedToWindow apply them again.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;

/**
 * A lightweight extension of CardView that
 * applies the Std card style to a given CardView without the need to set all the attributes.<br/>
 * Provides a {@link #setCardMode(boolean)}} to toggle card styling.
 */
public class StdCardView extends CardView {

    /**
     * This default of true holds only for cards built without attributes. When attributes are
     * present, applyAttributes overwrites it, with false when scv_card_mode is absent.
     */
    private boolean cardMode = true;

    public StdCardView(@NonNull Context context) {
        super(context);
        applyAttributes(context, null, 0);
        updateCardMetrics();
    }

    public StdCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
        updateCardMetrics();
    }

    public StdCardView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
        updateCardMetrics();
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StdCardView, defStyleAttr, 0);

            final boolean cardMode = a.getBoolean(R.styleable.StdCardView_scv_card_mode, false);

            setCardMode(cardMode);

            a.recycle();
        }
    }

    private int getCardViewPx() {
        return cardMode ? DisplayUtils.dpToPx(getContext(), 4) : 0;
    }

    public void updateCardMetrics() {
        Context ctx = getContext();
        int cardViewPx = getCardViewPx();
        setRadius(cardViewPx);
        // Elevation is half the radius in whole pixels. For example, 4dp at density 2 gives an 8px
        // radius and 4px elevation, and an odd pixel value rounds down.
        setCardElevation(cardViewPx / 2);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // During construction there are usually no layout params yet, so margins are set only once
        // params that support margins exist, as when onAttachedToWindow runs.
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.setMargins(cardViewPx, cardViewPx, cardViewPx, cardViewPx);
        }
    }


    /*
        Override to apply configuration properties after the instance has been created
         */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateCardMetrics();
    }

    public void setCardMode(boolean cardMode) {
        this.cardMode = cardMode;
        updateCardMetrics();
    }
}
