/*
 * Row built on UIItemView with a title, a second text line and a switch. Constructors call super
 * and then initView. initLayout inflates the switch layout into this view and caches the title,
 * second line and switch, and the getter overrides return them. All three getters are annotated
 * @Nullable, so code that uses them should check each result for null.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class UIItemSwitch extends UIItemView {

    /**
     * Set once in initLayout and otherwise only read by the getters.
     */
    private TextView titleView;
    @Nullable
    private TextView line2View;
    private Switch switchView;

    public UIItemSwitch(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_switch, this, true);

        titleView = findViewById(R.id.uii_s_title);
        line2View = findViewById(R.id.uii_s_title2);
        switchView = findViewById(R.id.uii_s_switch);
    }

    @Nullable
    @Override
    protected TextView getLine2TextView() {
        return line2View;
    }

    @Nullable
    @Override
    protected Switch getSwitch() {
        return switchView;
    }

    @Nullable
    @Override
    protected TextView getTitleTextView() {
        return titleView;
    }

    /**
     * Creates a switch UIItem with a title, a second line and a switch
     */
    public UIItemSwitch(@NonNull Context context,
                        @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIItemSwitch(@NonNull Context context,
                        @Nullable AttributeSet attrs,
                        int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
