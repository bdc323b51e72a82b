/*
 * A four-tile picker of watchface types with indexes 0–3. A click highlights one tile, stores its
 * index and reports it to the listener. setSelectedWatchface highlights a tile without notifying.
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

public class BCBoltWatchfaceTypeSelector extends ConstraintLayout {

    @NonNull
    private BCBoltWatchfaceTypeButton[] typeButtons = new BCBoltWatchfaceTypeButton[4];

    /**
     * -1 until the first click or setSelectedWatchface. Both paths update it.
     */
    private int selectedIndex = -1;

    @Nullable
    private WatchfaceTypeListener listener;

    public interface WatchfaceTypeListener {

        void onWatchfaceTypeSelected(int index);

    }

    private class WatchfaceTypeClickListener implements OnClickListener {

        int index;

        WatchfaceTypeClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // A repeat click on the selected tile does nothing and does not notify.
            if (selectedIndex == index) {
                return;
            }
            for (int i = 0; i < 4; i++) {
                typeButtons[i].setSelected(false);
            }
            typeButtons[index].setSelected(true);
            selectedIndex = index;
            if (listener != null) {
                // Passes the tile's own index. Only 0–3 can arrive here, because initViews creates
                // the listeners from the loop.
                switch (index) {
                    case 0:
                        listener.onWatchfaceTypeSelected(0);
                        break;
                    case 1:
                        listener.onWatchfaceTypeSelected(1);
                        break;
                    case 2:
                        listener.onWatchfaceTypeSelected(2);
                        break;
                    case 3:
                        listener.onWatchfaceTypeSelected(3);
                        break;
                }
            }
        }
    }


    public BCBoltWatchfaceTypeSelector(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public BCBoltWatchfaceTypeSelector(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public BCBoltWatchfaceTypeSelector(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.bc_bolt_watchface_type_selector, this, true);

        typeButtons[0] = findViewById(R.id.bcbwts_watchface_utility_analog);
        typeButtons[1] = findViewById(R.id.bcbwts_watchface_simple_analog);
        typeButtons[2] = findViewById(R.id.bcbwts_watchface_utility_digital);
        typeButtons[3] = findViewById(R.id.bcbwts_watchface_simple_digital);

        // Each listener's index equals its array slot, so a click reports the position of that
        // tile.
        for (int i = 0; i < 4; i++) {
            typeButtons[i].setOnClickListener(new WatchfaceTypeClickListener(i));
        }
    }

    /**
     * Passing null stops notifications.
     */
    public void setOnBCRnnrWatchfaceButtonClickListener(@Nullable WatchfaceTypeListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the highlight and selectedIndex; the listener is not notified.
     */
    public void setSelectedWatchface(int index) {
        // For an index outside 0–3, getButtonForType highlights slot 2 while selectedIndex keeps
        // the raw value. For example, after setSelectedWatchface(5), a click on slot 2 still
        // counts as a change and notifies with 2.
        for (int i = 0; i < 4; i++) {
            typeButtons[i].setSelected(false);
        }
        selectedIndex = index;

        getButtonForType(index).setSelected(true);
    }

    @NonNull
    private BCBoltWatchfaceTypeButton getButtonForType(int type) {
        switch (type) {
            case 0:
                return typeButtons[0];
            case 1:
                return typeButtons[1];
            case 2:
                return typeButtons[2];
            case 3:
                return typeButtons[3];
        }
        PrefixLogger.logStatic(type);
        return typeButtons[2];
    }
}
