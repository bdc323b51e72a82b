/*
 * Shows spindown instructions for one sensor and passes the user's actions to the host activity.
 * The sensor id travels in the fragment arguments, set by newInstance and read back in
 * onCreateView, which looks the sensor up through StdSensorManager. The shown image depends on the
 * sensor type. The two buttons call onPerformSpindown and onNext, and the exit menu item calls
 * onExit. When no sensor matches the id, neither button is wired and the image keeps whatever the
 * layout gives it.
 */
package app.spindown.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import app.log.Log2;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;

public class SpindownInstructionsFragment extends StdFragment {

    /**
     * The host activity implements this to receive the screen's actions; every call goes through
     * getListener().
     */
    public interface SpindownListener {
        void onExit();

        void onNext();

        void onPerformSpindown();
    }

    @NonNull
    private static final String TAG = "UISpindownInstructionsFragment";

    /**
     * The id is stored under "deviceId", the same key onCreateView reads, so both places must keep
     * the key in step.
     */
    @NonNull
    public static SpindownInstructionsFragment newInstance(int deviceId) {
        SpindownInstructionsFragment f = new SpindownInstructionsFragment();
        Bundle data = new Bundle();
        data.putInt("deviceId", deviceId);
        f.setArguments(data);
        return f;
    }

    /**
     * Set in onCreateView; it stays null when the manager has no sensor for the id.
     */
    @Nullable
    private StdSensor device;

    /**
     * The host is looked up again on each click rather than cached. If it does not implement the
     * interface, an error is logged and a do-nothing listener is returned, so taps are silently
     * ignored.
     */
    @NonNull
    private SpindownListener getListener() {
        Activity a = getHostActivity();
        if (a instanceof SpindownListener)
            return (SpindownListener) a;
        Log2.error(TAG, "getParent no parent");
        return new SpindownListener() {
            @Override
            public void onExit() {
            }

            @Override
            public void onNext() {
            }

            @Override
            public void onPerformSpindown() {
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Items added by the activity or other fragments are cleared, so only the sensor menu's
        // items show.
        menu.clear();
        inflater.inflate(R.menu.ui_sensor_menu, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.ui_kickrtutorial_spindown_instructions_fragment, container, false);

        Bundle arguments = getArgumentsOrNew();
        // A missing argument gives 0, which is then looked up like any other id.
        int deviceId = arguments.getInt("deviceId", 0);

        AppCompatImageView deviceImage = (AppCompatImageView) findView(rootView, R.id.ui_ktsdif_device_image);

        device = StdSensorManager.getInstance().getSensorById(deviceId);

        if (device != null) {
            int imageRes = R.drawable.asset_photo_ready_melnomex; // Fallback image
            // For example, WAHOO_MELNOMEX_SNAP picks the snap spindown photo. Any type not listed
            // keeps the fallback set above.
            switch (device.getSensorType()) {
                case WAHOO_MELNOMEX:
                    imageRes = R.drawable.asset_photo_spindown_melnomex;
                    break;
                case WAHOO_MELNOMEX_SNAP:
                    imageRes = R.drawable.asset_photo_spindown_melnomex_snap;
                    break;
                case WAHOO_MELNOMEX_CORE:
                    imageRes = R.drawable.asset_photo_spindown_melnomex_core;
                    break;
            }

            deviceImage.setImageResource(imageRes);

            findView(rootView, R.id.ui_ktsdif_perform_spindown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getListener().onPerformSpindown();
                }
            });

            findView(rootView, R.id.ui_ktsdif_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onNext();
                }
            });

        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The exit item returns true to mark it handled. All other items go to the base class.
        if (item.getItemId() == R.id.ui_sm_exit) {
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
