/*
 * Renders one bolt row from either a known BoltDevice or a scan result (SensorFinderQuery), with
 * the bolt taking precedence when both are given. refresh derives the name, short name and type,
 * shows battery details for a connected bolt or a searching line otherwise, and applies fonts. The
 * display mode then chooses between a select button, which makes the bolt primary and notifies the
 * listener, and a forget button, which opens an unpair confirmation. Each image view's tag caches
 * its last drawn state so the image is reloaded only on a change.
 */
package com.ralrevio.boltcompanion.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import app.product.display.ProductResources;
import app.log.Log2;
import app.sensor.model.DeviceType;
import app.sensor.std.BCSensorUtils;
import app.sensor.std.SensorFinderQuery;
import app.sensor.std.SensorProfile;
import app.ui.dialog.FontStyles;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.service.PrimaryBoltManager;
import com.ralrevio.boltcompanion.ui.settingstab.BCSettingsTabFragmentHeader;
import com.ralrevio.crux.product_specific.bolt.CruxBoltType;
import com.ralrevio.support.view.ViewFinder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Displays a bolt with its battery state and a select or forget button.
 */
public class BoltDeviceView extends FrameLayout {

    @NonNull
    private static final String TAG = "BCBoltDeviceView";

    /**
     * Every view lookup goes through this finder bound to the view, so it relies on the layout
     * that each constructor inflates.
     */
    @NonNull
    private ViewFinder viewHelper = new ViewFinder(this);

    /**
     * Called after a select click has asked PrimaryBoltManager to make the bolt primary. It stays
     * null until a non-null listener is set.
     */
    @Nullable
    private OnDeviceAvailableListener deviceAvailableListener;

    public interface OnDeviceAvailableListener {
        void onDeviceAvailable();
    }

    /**
     * Supported display mode for the view.
     */
    public static class DisplayMode {

        /**
         * Restricts refresh's displayMode argument to the two constants at lint time. With SOURCE
         * retention, nothing of the annotation remains at runtime.
         */
        @IntDef({
                MODE_DEFAULT,
                MODE_FORGET
        })
        @Retention(RetentionPolicy.SOURCE)
        public @interface DisplayModeDef {}

        /**
         * Display bolt and select button.
         */
        public static final int MODE_DEFAULT = 0;
        /**
         * Display bolt and forget button.
         */
        public static final int MODE_FORGET = 1;
    }

    public BoltDeviceView(@NonNull Context context) {
        super(context);
        inflateLayout(context);
    }

    public BoltDeviceView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public BoltDeviceView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
    }

    /**
     * Passing attachToRoot as true adds the inflated children directly under this FrameLayout.
     */
    private void inflateLayout(@NonNull Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.bc_bolt_device_view, this, true);
    }

    /**
     * The image tag caches the last charging flag. While charging the icon is redrawn only when
     * that flag changes; while not charging it is redrawn on every call so batteryPct is current.
     */
    private void updateBatteryIcon(boolean charging, int batteryPct) {
        final ImageView iv = (ImageView) viewHelper.findView(R.id.bcbdv_device_battery_icon);
        //noinspection ConstantConditions
        Boolean wasCharging = (Boolean) iv.getTag();

        // The tag is null before the first call, so the first call always draws. For example, two
        // calls with charging true draw once and then return early, while a not-charging call
        // redraws every time.
        if (charging && wasCharging != null && wasCharging == charging) {
            return;
        }

        if (charging) {
            iv.setImageResource(R.drawable.ic_battery_charging);
        } else {
            // 20 and below gives the low icon and 21 gives the normal one. refresh also passes
            // percentages outside 0..100, such as a negative unknown value, which land on the low
            // icon here.
            if (batteryPct <= 20) {
                iv.setImageResource(R.drawable.ic_battery_low_);
            } else {
                iv.setImageResource(R.drawable.ic_battery);
            }
        }

        iv.setTag(charging);
    }

    private void updateDeviceImage(final @Nullable Integer type) {
        // A null type falls back to 0 for the icon lookup, but the tag stores the raw type. A null
        // type therefore leaves the tag null, and the icon is reloaded on every call.
        final ImageView iv = (ImageView) viewHelper.findView(R.id.bcbdv_device_image);
        final @Nullable Integer prevType = (Integer) iv.getTag();

        int deviceType = 0;
        if (type == null) {
            Log2.error(TAG, "refreshElemntImage CruxBoltType is null");
        } else {
            deviceType = type;
        }

        if (prevType == null || !prevType.equals(deviceType)) {
            iv.setImageResource(ProductResources.getProductIconRes(deviceType));
            iv.setTag(type);
        }
    }

    /**
     * Refreshes the device view display. Must supply either a bolt or a finder query (for scanning).
     *
     * @param bolt Bolt to display info from.
     * @param finderQuery SensorFinderQuery of device to display info from.
     * @param selected Whether to display the bolt as selected/checked.
     * @param displayMode Display mode (see {@link DisplayMode}).
     */
    @SuppressLint("SetTextI18n")
    public void refresh(@Nullable BoltDevice bolt,
                        @Nullable SensorFinderQuery finderQuery,
                        boolean selected,
                        @DisplayMode.DisplayModeDef int displayMode) {

        Context context = getContext();
        if (context == null) {
            Log2.error(TAG, "refresh context is null");
            return;
        }

        final String btleName;
        final String fieldName;
        final Integer type;
        // A scan result has no bolt, so the short name is normalized from the BLE name and the
        // type comes from the product type parsed from that name. A name that cannot be parsed
        // leaves type null.
        if (bolt != null) {
            btleName = bolt.getRawName();
            fieldName = bolt.getShortName();
            type = bolt.getType();
        } else if (finderQuery != null){
            btleName = finderQuery.getQuery().getName();
            fieldName = BCSensorUtils.normalizeName(btleName);
            final DeviceType productType = DeviceType
                    .fromDeviceName(btleName);
            if (productType != null) {
                type = CruxBoltType.fromProductType(productType);
            } else {
                Log2.error(TAG, "refresh productType is null");
                type = null;
            }
        } else {
            Log2.error(TAG, "refresh bolt and finderQuery are null");
            return;
        }

        viewHelper
                .setText(R.id.bcbdv_device_title, fieldName);


        if (bolt != null && bolt.isConnectedState()) {
            SensorProfile sensorProfile = bolt.getDeviceProfile();
            int batteryPct = sensorProfile.getBatteryPercent();

            String batteryStr;
            viewHelper.showView(R.id.bcbdv_device_line2);
            // Only 0..100 counts as a reading, and any other value shows the CHECKING text.
            if (batteryPct >= 0 && batteryPct <= 100) {
                // Bolt type 2 shows a battery level text instead of a percentage
                if (bolt.getType() == 2) {
                    batteryStr = context.getString(BCSettingsTabFragmentHeader.getBatteryLevelStringRes(batteryPct)) + " ";
                } else {
                    viewHelper.showView(R.id.bcbdv_device_battery_icon);
                    viewHelper.showView(R.id.bcbdv_device_line2);
                    batteryStr = batteryPct + "% ";
                }
                viewHelper.setText(R.id.bcbdv_device_line2, batteryStr);
            } else {
                viewHelper.setText(R.id.bcbdv_device_line2, R.string.CHECKING);
            }

            // The icon follows the sensor profile's charging flag, not the bolt's connected state
            // checked above.
            updateBatteryIcon(sensorProfile.isCharging(), batteryPct);
            // line3 carries the searching status, which a connected bolt does not need.
            viewHelper.hideView(R.id.bcbdv_device_line3);
        } else {
            viewHelper.hideView(R.id.bcbdv_device_battery_icon);
            viewHelper.hideView(R.id.bcbdv_device_line2);
            viewHelper.setViewVisible(R.id.bcbdv_select_device_button);
            viewHelper.setText(R.id.bcbdv_device_line3, R.string.update_state_searching);
        }

        // Default font for line2 and line3
        {
            // line2 and line3 are reset to the base font on every refresh, so a row that was
            // selected before loses the selected font. A null font leaves the current typeface in
            // place.
            Typeface tfReduced = ResourcesCompat.getFont(context,
                    FontStyles.getFontResource(0));
            if (tfReduced != null) {
                viewHelper.setTypeface(R.id.bcbdv_device_line2, tfReduced);
                viewHelper.setTypeface(R.id.bcbdv_device_line3, tfReduced);
            }
        }

        // Different font only for the selected bolt in default mode
        if (selected && displayMode == DisplayMode.MODE_DEFAULT) {
            Typeface tfRegular = ResourcesCompat.getFont(context,
                    FontStyles.getFontResource(2));
            if (tfRegular != null) {
                viewHelper.setTypeface(R.id.bcbdv_device_line2, tfRegular);
                viewHelper.setTypeface(R.id.bcbdv_device_line3, tfRegular);
            }
        }

        // update the device image according to type
        updateDeviceImage(type);

        // update button according to displayMode
        final RadioButton selectButton = (RadioButton) viewHelper.findView(R.id.bcbdv_select_device_button);
        final ImageButton forgetButton = (ImageButton) viewHelper.findView(R.id.bcbdv_forget_device_button);
        // Casts the select button's parent, so the layout must keep that button directly inside a
        // ConstraintLayout.
        final ConstraintLayout actionFrame = (ConstraintLayout) selectButton.getParent();

        switch (displayMode) {
            case DisplayMode.MODE_DEFAULT:
                // Only a connected bolt is selectable. The button and its whole parent frame share
                // one listener, so a tap anywhere in the frame selects the bolt. Otherwise the
                // button turns invisible but keeps its space, and every handler is cleared so a
                // listener from an earlier refresh cannot fire.
                if (bolt != null && bolt.isConnectedState()) {
                    View.OnClickListener buttonListener = new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // The listener keeps the bolt from this refresh and notifies
                            // deviceAvailableListener after the call, whatever that call did.
                            PrimaryBoltManager.getInstance().setPrimaryBoltIfConnected(bolt);
                            if (deviceAvailableListener != null) {
                                deviceAvailableListener.onDeviceAvailable();
                            }
                        }
                    };

                    selectButton.setVisibility(VISIBLE);
                    selectButton.setOnClickListener(buttonListener);
                    actionFrame.setClickable(true);
                    actionFrame.setFocusable(true);
                    actionFrame.setOnClickListener(buttonListener);
                } else {
                    selectButton.setVisibility(INVISIBLE);
                    selectButton.setOnClickListener(null);
                    actionFrame.setClickable(false);
                    actionFrame.setFocusable(false);
                    actionFrame.setOnClickListener(null);
                }
                // The checked state follows selected even for a disconnected bolt.
                selectButton.setChecked(selected);
                forgetButton.setVisibility(GONE);
                break;
            case DisplayMode.MODE_FORGET:
                // Forget also works for scan results. It keeps the names from this refresh for the
                // unpair dialog.
                final String shortName = fieldName;
                final String rawName = btleName;
                selectButton.setVisibility(GONE);
                forgetButton.setVisibility(VISIBLE);
                forgetButton.setOnClickListener(new OnClickListener() {
                    @Override public void onClick( View v) {
                        BoltDialogs.showUnpairConfirm(getContext(), shortName, rawName);
                    }
                });
                break;
        }

        // A connected bolt gets full opacity through the helper. Otherwise only the forget button
        // is dimmed, to 0.6.
        if (bolt != null && bolt.isConnectedState()) {
            viewHelper.setAlpha(1.0F);
        } else {
            viewHelper.setViewAlpha(0.6F, R.id.bcbdv_forget_device_button);
        }
    }

    public void setOnDeviceAvailableClickListener(
            @Nullable OnDeviceAvailableListener onDeviceAvailableListener) {
        // A null argument is ignored, so once a listener is set, this method cannot clear it.
        if (onDeviceAvailableListener != null) {
            this.deviceAvailableListener = onDeviceAvailableListener;
        }
    }
}
