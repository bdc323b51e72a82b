/*
 * Renders a device as a row in the workout tab, on top of UIItemView. initLayout inflates the row
 * and caches the title, subtitle, action and icon views, and the getters pass these views to the
 * base class. bindDevice fills the row from a BoltDevice, and showSearching fills it from a bare
 * name while the Searching text is shown. Both bind methods use the cached views without null
 * checks, so the layout must be inflated before either is called.
 */
package com.ralrevio.boltcompanion.ui.workouttab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.product.display.ProductResources;
import app.sensor.std.BCSensorUtils;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.ui.common.UIItemView;

public class BCWorkoutTabDeviceItem extends UIItemView {


    @Nullable
    private TextView titleView;
    @Nullable
    private TextView subtitleView;
    @Nullable
    private ImageButton actionButton;
    @Nullable
    private ImageView iconView;

    public BCWorkoutTabDeviceItem(@NonNull Context context) {
        super(context);
        this.initView(context, null, 0);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context)
                .inflate(R.layout.bc_workout_tab_device_item, this, true);

        titleView = findViewById(R.id.bc_wtdi_title);
        subtitleView = findViewById(R.id.bc_wtdi_subtitle);
        actionButton = findViewById(R.id.bc_wtdi_action);
        iconView = findViewById(R.id.bc_wtdi_icon);

        // The button is neither focusable nor clickable, so taps fall through to the row itself
        // instead of being taken by the button.
        actionButton.setFocusable(false);
        actionButton.setClickable(false);
    }

    @Override
    @Nullable
    protected ImageButton getActionImageButton() {
        return actionButton;
    }

    @Override
    @Nullable
    protected ImageView getIconImageView() {
        return iconView;
    }

    @Override
    @Nullable
    protected TextView getLine2TextView() {
        return subtitleView;
    }

    @Override
    @Nullable
    protected TextView getTitleTextView() {
        return titleView;
    }

    public void bindDevice(@NonNull BoltDevice boltDevice, boolean started, boolean multisport) {
        titleView.setText(boltDevice.getName());
        
        // The subtitle case is picked in order, so multisport takes priority over the not-started
        // hint. Only a started, non-multisport device hides the subtitle. For example,
        // started=false with multisport=true still shows the multisport text.
        if (multisport) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(R.string.workout_tab_Multisport_Enabled);
            subtitleView.setTextColor(ContextCompat.getColor(getContextNonNull(), R.color.grey_1));
        } else if (!started) {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(R.string.workout_tab_Press_start_button_on_ELEMNT);
            subtitleView.setTextColor(ContextCompat.getColor(getContextNonNull(), R.color.grey_1));
        } else {
            subtitleView.setVisibility(GONE);
        }

        int deviceType = boltDevice.getType();
        // The icon is looked up from the device's numeric type, so two devices with the same type
        // share an icon.
        iconView.setImageResource(ProductResources.getProductIconRes(deviceType));
    }

    public void showSearching(@NonNull String name) {
        // The title shows the normalized name, while the type lookup below works on the raw name.
        titleView.setText(BCSensorUtils.normalizeName(name));
        subtitleView.setVisibility(VISIBLE);
        subtitleView.setText(R.string.Searching___);
        subtitleView.setTextColor(ContextCompat.getColor(getContextNonNull(), R.color.grey_1));

        Integer type = BCSensorUtils.getBoltType(name);

        // When no type can be derived from the name, 0 is used so the icon lookup still receives a
        // value.
        if (type == null) {
            type = 0;
        }

        iconView.setImageResource(ProductResources.getProductIconRes(type));
    }
    
    public BCWorkoutTabDeviceItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public BCWorkoutTabDeviceItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
}
