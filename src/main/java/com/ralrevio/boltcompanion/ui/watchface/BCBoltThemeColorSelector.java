/*
 * Lays out seven BCBoltThemeColorButton swatches for colour indexes 0–7. Indexes 0 and 1 share the
 * first button through toButtonIndex. A click highlights one swatch and reports its colour index
 * to the listener, while setSelectedThemeColor highlights one without notifying. selectedIndex
 * holds a colour index, not a button index.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.log.PrefixLogger;

import com.ralrevio.boltcompanion.R;

public class BCBoltThemeColorSelector extends ConstraintLayout {

    @NonNull
    private static final String TAG = "CruxThemeColorSelector";


    /**
     * Counts buttons, not colour indexes, which run 0–7.
     */
    private static final int COLOR_COUNT = 7;

    @NonNull
    private BCBoltThemeColorButton[] colorButtons = new BCBoltThemeColorButton[COLOR_COUNT];

    /**
     * -1 means nothing was selected yet. setSelectedThemeColor also updates this value.
     */
    private int selectedIndex = -1;

    @Nullable
    private ThemeColorListener listener;


    public interface ThemeColorListener {

        void onColorSelected(int colorIndex);

    }

    private class ThemeColorClickListener implements OnClickListener {

        int colorIndex;

        ThemeColorClickListener(int colorIndex) {
            this.colorIndex = colorIndex;
        }

        @Override
        public void onClick(@NonNull View v) {
            // A repeat click on the already-selected colour changes nothing and does not notify.
            if (selectedIndex == colorIndex) {
                return;
            }
            for (int i = 0; i < COLOR_COUNT; i++) {
                colorButtons[i].setSelected(false);
            }
            // The colour index is mapped back to its button slot, since slots and indexes differ
            // by one above index 1.
            colorButtons[toButtonIndex(colorIndex)].setSelected(true);
            selectedIndex = colorIndex;
            if (listener != null) {
                listener.onColorSelected(colorIndex);
            }
        }
    }


    public BCBoltThemeColorSelector(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BCBoltThemeColorSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BCBoltThemeColorSelector(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_bolt_theme_color_selector, this, true);

        colorButtons[0] = findViewById(R.id.bcbtcs_color11);
        colorButtons[1] = findViewById(R.id.bcbtcs_color12);
        colorButtons[2] = findViewById(R.id.bcbtcs_color13);
        colorButtons[3] = findViewById(R.id.bcbtcs_color14);
        colorButtons[4] = findViewById(R.id.bcbtcs_color21);
        colorButtons[5] = findViewById(R.id.bcbtcs_color22);
        colorButtons[6] = findViewById(R.id.bcbtcs_color23);

        // Index 1 is never bound, so the first button takes the swatch and click for 0, and colour
        // 1 can be selected only through setSelectedThemeColor.
        bindColorButton(0);
        bindColorButton(2);
        bindColorButton(3);
        bindColorButton(4);
        bindColorButton(5);
        bindColorButton(6);
        bindColorButton(7);
    }

    private void bindColorButton(int colorIndex) {
        int buttonIndex = toButtonIndex(colorIndex);
        BCBoltThemeColorButton button = colorButtons[buttonIndex];

        // Each button's listener captures its own colour index. The swatch colour comes from
        // BCBoltThemeColorButton.getAccentColor.
        button.setOnClickListener(new ThemeColorClickListener(colorIndex));
        button.setThemeColor(colorIndex);
    }

    /**
     * Passing null stops notifications. Only one listener is kept.
     */
    public void setOnBCBoltThemeColorListener(@Nullable ThemeColorListener listener) {
        this.listener = listener;
    }

    /**
     * Highlights the swatch without calling the listener. For an index outside 0–7, the first
     * button is highlighted while selectedIndex keeps the raw value.
     */
    public void setSelectedThemeColor(int colorIndex) {
        int buttonIndex = toButtonIndex(colorIndex);
        BCBoltThemeColorButton button = colorButtons[buttonIndex];

        for (int i = 0; i < COLOR_COUNT; i++) {
            colorButtons[i].setSelected(false);
        }

        button.setSelected(true);
        selectedIndex = colorIndex;
    }

    // Color indices 0 and 1 share the first button
    private static int toButtonIndex(int colorIndex) {
        switch (colorIndex) {
            case 0:
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 5;
            case 7:
                return 6;
        }
        PrefixLogger.logStatic(colorIndex);
        return 0;
    }
}
