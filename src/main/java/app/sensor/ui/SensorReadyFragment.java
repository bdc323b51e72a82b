/*
 * Fragment that shows a "sensor ready" screen for the sensor whose id it receives in its
 * arguments. In onCreateView it looks that sensor up through the StdSensorManager singleton, then
 * picks a title, a description and a photo from the sensor's DeviceType. The Continue button and
 * the menu's exit item both forward to the host activity through SensorReadyListener. newInstance
 * must be used to create it, so that the "sensorId" argument exists when the view is built.
 */
package app.sensor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import app.sensor.model.DeviceType;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.boltcompanion.R;
import app.log.Log2;

import com.ralrevio.support.managers.StdFragment;

/*
 * Fragment shown once a sensor's setup is complete.
 */
public class SensorReadyFragment extends StdFragment {

    /**
     * Callbacks the host activity implements to leave this screen; they are resolved again at each
     * click by getListener.
     */
    public interface SensorReadyListener {

        void onExit();

        void onContinue();

    }

    @NonNull private static final String TAG = "UISensorReadyFragment";

    /**
     * The "sensorId" key written here must match the key read in onCreateView, which falls back to
     * 0 when the key is absent.
     */
    @NonNull
    public static SensorReadyFragment newInstance(int sensorId) {
        SensorReadyFragment f = new SensorReadyFragment();

        Bundle args = new Bundle();
        args.putInt("sensorId", sensorId);
        f.setArguments(args);

        return f;
    }

    /**
     * Casts the host activity to the listener on every call. If the host does not implement it,
     * the method logs an error and returns an instance whose methods do nothing, so button and
     * menu clicks are ignored instead of crashing.
     */
    @NonNull
    private SensorReadyListener getListener() {
        Activity parent = getHostActivity();
        if (parent instanceof SensorReadyListener) {
            return (SensorReadyListener) parent;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new SensorReadyListener() {
                @Override
                public void onExit() {}

                @Override
                public void onContinue() {}
            };
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag the framework never calls onCreateOptionsMenu or onOptionsItemSelected
        // for this fragment, and the exit item would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops any items already placed in the menu, so only this screen's menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Override
    public @Nullable View onCreateView(@NonNull LayoutInflater inflater,
                                       @Nullable ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_sensor_ready_fragment, container, false);

        final int sensorId = getArgumentsOrNew().getInt("sensorId", 0);

        AppCompatTextView welcomeText = findView(view, R.id.ui_srf_welcome_text);
        AppCompatTextView welcomeTextDesc = findView(view, R.id.ui_srf_welcome_text_desc);
        AppCompatImageView sensorImage = findView(view, R.id.ui_srf_sensor_image);

        // When no sensor has this id (including the default 0 from missing arguments), the whole
        // block is skipped: the views keep their layout defaults and the Continue button gets no
        // click listener.
        StdSensor sensor = StdSensorManager.getInstance().getSensorById(sensorId);
        if (sensor != null) {
            final String welcomeTextStr;
            final int welcomeTextDescId;
            @DrawableRes
            final int imageId;

            // Each switch branch must assign all three final locals, or the later setText and
            // setImageResource calls would not compile.
            final DeviceType sensorType = sensor.getSensorType();

            String tmp0;
            String tmp1;
            int tmp2;

            switch (sensorType) {
                case WAHOO_MELNOMEX:
                    imageId = R.drawable.asset_photo_ready_melnomex;
                    // The three MELNOMEX cases and the power-pedal case use the longer _ext
                    // description; every other case uses the shorter one.
                    welcomeTextDescId = R.string.The_setup_is_complete_ext;
                    // The title template is filled with the product name through String.format, so
                    // its format specifier receives getStringRes(R.string.product_type_melnomex).
                    // The cases below build the title the same way, each with its own product
                    // string.
                    tmp1 = getStringRes(R.string.YOUR_x_IS_READY);
                    tmp0 = String.format(tmp1, getStringRes(R.string.product_type_melnomex));
                    welcomeTextStr = tmp0;
                    break;
                case WAHOO_MELNOMEX_SNAP:
                    imageId = R.drawable.asset_photo_ready_melnomex_snap;
                    welcomeTextDescId = R.string.The_setup_is_complete_ext;
                    tmp2 = R.string.YOUR_x_IS_READY;
                    tmp1 = getStringRes(tmp2);
                    tmp2 = R.string.product_type_melnomex_snap;
                    tmp0 = getStringRes(tmp2);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;
                case WAHOO_MELNOMEX_CORE:
                    imageId = R.drawable.asset_photo_ready_melnomex_core;
                    welcomeTextDescId = R.string.The_setup_is_complete_ext;
                    tmp2 = R.string.YOUR_x_IS_READY;
                    tmp1 = getStringRes(tmp2);
                    tmp2 = R.string.product_type_melnomex_core;
                    tmp0 = getStringRes(tmp2);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;
                case WAHOO_TICKR_X:
                    imageId = R.drawable.asset_photo_ready_tickr_x2;
                    welcomeTextDescId = R.string.The_setup_is_complete;
                    tmp2 = R.string.YOUR_x_IS_READY;
                    tmp1 = getStringRes(tmp2);
                    tmp2 = R.string.product_type_tickr_x;
                    tmp0 = getStringRes(tmp2);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;
                // Both TICKR types fall through to the same photo, description and product name.
                case WAHOO_TICKR:
                case WAHOO_TICKR_RUN:
                    imageId = R.drawable.asset_photo_ready_tickr2;
                    welcomeTextDescId = R.string.The_setup_is_complete;
                    tmp2 = R.string.YOUR_x_IS_READY;
                    tmp1 = getStringRes(tmp2);
                    tmp2 = R.string.product_type_tickr;
                    tmp0 = getStringRes(tmp2);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;
                case WAHOO_TICKR_FIT:
                    imageId = R.drawable.asset_photo_ready_tickr_fit;
                    welcomeTextDescId = R.string.The_setup_is_complete;
                    tmp2 = R.string.YOUR_x_IS_READY;
                    tmp1 = getStringRes(tmp2);
                    tmp2 = R.string.product_type_tickr_fit;
                    tmp0 = getStringRes(tmp2);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;
                case WAHOO_HEADWIND:
                    imageId = R.drawable.asset_photo_ready_headwind;
                    welcomeTextDescId = R.string.The_setup_is_complete;
                    tmp2 = R.string.YOUR_x_IS_READY;
                    tmp1 = getStringRes(tmp2);
                    tmp2 = R.string.product_type_headwind;
                    tmp0 = getStringRes(tmp2);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;
                case WAHOO_MELNOMEX_BIKE:
                    imageId = R.drawable.asset_photo_ready_melnomex_bike;
                    welcomeTextDescId = R.string.The_setup_is_complete;
                    tmp2 = R.string.YOUR_x_IS_READY;
                    tmp1 = getStringRes(tmp2);
                    tmp2 = R.string.product_type_melnomex_bike;
                    tmp0 = getStringRes(tmp2);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;
                // The power-pedal case uses the x_IS_READY template instead of YOUR_x_IS_READY,
                // and it reuses the TICKR photo.
                case WAHOO_POWER_PEDALS_LEFT:
                    imageId = R.drawable.asset_photo_ready_tickr;
                    welcomeTextDescId = R.string.The_setup_is_complete_ext;
                    tmp1 = getStringRes(R.string.x_IS_READY);
                    tmp0 = getStringRes(R.string.product_type_power_pedals);
                    welcomeTextStr = String.format(tmp1, tmp0);
                    break;

                default:
                    // Unformatted title, basic description and MELNOMEX photo
                    welcomeTextStr = getStringRes(R.string.YOUR_x_IS_READY);
                    welcomeTextDescId = R.string.The_setup_is_complete;
                    imageId = R.drawable.asset_photo_ready_melnomex;

                    break;
            }

            // The title is passed as a String that is already formatted, whereas the description
            // is passed as a resource id and resolved by setText(int).
            welcomeText.setText(welcomeTextStr);
            welcomeTextDesc.setText(welcomeTextDescId);
            sensorImage.setImageResource(imageId);

            TextView descr2 = findView(view, R.id.ui_srf_welcome_text_desc2);
            // This second description appears only for the MELNOMEX_BIKE type. Every other type
            // sets it to GONE, so it takes up no layout space.
            if (sensorType == DeviceType.WAHOO_MELNOMEX_BIKE) {
                // Unlike getStringRes in the switch, this uses Fragment.getString with a format
                // argument, which inserts the bike's product name into the description template.
                descr2.setText(getString(R.string.bike_onboarding_complete_descriptionX_android,
                        getString(R.string.product_type_melnomex_bike)));
                descr2.setVisibility(View.VISIBLE);
            } else {
                descr2.setVisibility(View.GONE);
            }

            // Continue
            View button = findView(view, R.id.ui_srf_button);
            // The listener is looked up at click time rather than when the view is built, so it
            // uses whichever activity is the host when the user taps.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onContinue();
                }
            });
        }
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();

        // Returning true consumes the exit selection. Any other item id goes to super, which
        // returns false by default so that other handlers can act on it.
        if (itemId == R.id.ui_sm_exit) {
            getListener().onExit();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
