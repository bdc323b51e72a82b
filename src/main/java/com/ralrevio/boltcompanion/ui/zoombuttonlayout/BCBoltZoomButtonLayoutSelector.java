package com.ralrevio.boltcompanion.ui.zoombuttonlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.log.PrefixLogger;

import com.ralrevio.boltcompanion.R;

/**
 * Picker for the three button pairs that zoom the map when squeezed. A layout's index is the
 * device's button squeeze config: 0 bottom left and bottom right, 1 bottom left and top right,
 * 2 top left and bottom right.
 */
public class BCBoltZoomButtonLayoutSelector extends ConstraintLayout {

    @NonNull
    private final BCBoltZoomLayoutButton[] layoutButtons = new BCBoltZoomLayoutButton[3];

    @Nullable
    private ZoomButtonLayoutListener listener;

    public interface ZoomButtonLayoutListener {

        void onZoomLayoutSelected(int index);
    }

    public BCBoltZoomButtonLayoutSelector(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BCBoltZoomButtonLayoutSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BCBoltZoomButtonLayoutSelector(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_bolt_zoom_button_layout_selector, this, true);

        layoutButtons[0] = findViewById(R.id.bcbzbls_bottom_left_bottom_right);
        layoutButtons[1] = findViewById(R.id.bcbzbls_bottom_left_top_right);
        layoutButtons[2] = findViewById(R.id.bcbzbls_top_left_bottom_right);

        for (int i = 0; i < layoutButtons.length; i++) {
            final int index = i;
            layoutButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedZoomLayout(index);
                    if (listener != null) {
                        listener.onZoomLayoutSelected(index);
                    }
                }
            });
        }
    }

    public void setOnBCBoltZoomButtonClickListener(@Nullable ZoomButtonLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights the layout only; the listener is not told. An unknown index is logged and
     * leaves no layout highlighted.
     */
    public void setSelectedZoomLayout(int index) {
        for (int i = 0; i < layoutButtons.length; i++) {
            layoutButtons[i].setSelected(i == index);
        }
        if (index < 0 || index >= layoutButtons.length) {
            PrefixLogger.logStatic(index);
        }
    }
}
