package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * An list item with a single text label, and a simple toggle switch. With an optional seek bar
 */
public class SwitchSeekBarItem extends UIItemView {

    /**
     * These are assigned in initLayout and used without null checks by the setters below.
     */
    private Switch switchView;
    private TextView titleView;

    private View seekBarContainer;
    private UISeekBar seekBar;
    private TextView line2View;

    public SwitchSeekBarItem(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public SwitchSeekBarItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public SwitchSeekBarItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        inflator.inflate(R.layout.uiitem_switch_seekbar, this, true);

        titleView = findViewById(R.id.uii_ss_title);
        switchView = findViewById(R.id.uii_ss_switch);

        seekBarContainer = findViewById(R.id.uii_ss_seek_bar_container);
        line2View = findViewById(R.id.uii_ss_line2);
        seekBar = findViewById(R.id.uii_ss_seek_bar);
    }

    @Override
    protected @Nullable TextView getLine2TextView() {
        return line2View;
    }

    @Override
    protected @Nullable Switch getSwitch() {
        return switchView;
    }

    @Override
    protected @Nullable TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Set the ranges for the seek bar. Providing the min, max and current progress
     */
    public void setSeekBarRange(int min, int max, int progress){
        seekBar.setRangeAndProgress(min, max, progress);
    }

    /**
     * Provide a seek bar progress listener to listen for change in the seek bar value
     */
    public void setOnSeekBarProgressChangeListener(@Nullable UISeekBar.SeekBarProgressListener listener) {
        // The listener is handed straight to the seek bar, which owns it.
        seekBar.setOnSeekBarProgressChangeListener(listener);
    }

    /**
     * Show or hide the seek bar in the view
     */
    public void setSeekBarVisibility(boolean visibility){
        // GONE rather than INVISIBLE, so the hidden container takes no space and the row shrinks
        // to the title and switch.
        if (visibility) {
            seekBarContainer.setVisibility(View.VISIBLE);
        } else {
            seekBarContainer.setVisibility(View.GONE);
        }
    }
}
