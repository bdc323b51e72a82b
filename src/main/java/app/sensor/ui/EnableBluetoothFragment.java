/*
 * Shows a setup step that first asks for fine location access and then for Bluetooth to be
 * switched on, reporting the outcome to the hosting activity through BluetoothEnableListener.
 * onViewCreated finds the two views, wires the buttons and calls updateUi. updateUi refreshes the
 * texts from the current permission state and reports true at once if the adapter is already on.
 * The permissionsGranted field is written by updateUi and onViewCreated and read by
 * onEnableClicked, so a tap either requests the permission or shows the confirm dialog.
 */
package app.sensor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.helpers.PermissionHelper;
import com.ralrevio.boltcompanion.R;
import app.ble.queue.adapter.BluetoothAdapterFactory;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemInformation;
import com.ralrevio.support.view.Dialogs;

public class EnableBluetoothFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UIEnableBluetoothFragment";

    /**
     * Implemented by the host activity; true is sent when the adapter is on or was asked to turn
     * on, and false only from the not-now view.
     */
    public interface BluetoothEnableListener {
        void onEnabled(boolean enabled);
    }

    protected static final int REQUEST_CODE_LOCATION = 1;

    /**
     * Starts true, but onViewCreated overwrites it from PermissionHelper.hasFineLocation before
     * the click handlers are attached, so a tap never reads the initial value.
     */
    protected boolean permissionsGranted = true;

    private UIItemInformation information;

    private UIButton turnOnButton;

    private void updateUi() {
        // The assignment inside the condition keeps permissionsGranted in step with the texts on
        // screen, so the next tap takes the branch that matches what the user reads.
        if (permissionsGranted = PermissionHelper.hasFineLocation(getHostActivity())) {
            information.setDetailText(R.string.Onboarding_enable_bluetooth_desc, false);

            turnOnButton.setText(R.string.TURN_ON_BLUETOOTH);
        } else {
            information.setDetailText(R.string.Onboarding_enable_bluetooth_permissions_desc, false);

            turnOnButton.setText(R.string.ENABLE_LOCATION_SERVICES);
        }

        // This check runs on every update, so each refresh while the adapter is on reports true to
        // the listener again.
        if (BluetoothAdapterFactory.getAdapter().isEnabled()) getListener().onEnabled(true);
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        updateUi();
    }

    @NonNull
    protected BluetoothEnableListener getListener() {
        // Without a listening activity, the error is logged and a no-op listener is returned, so
        // callers need no null check and their events are dropped.
        Activity activity = getLiveActivity();

        if (activity instanceof BluetoothEnableListener) return (BluetoothEnableListener) activity;

        Log2.error(TAG, "getParent no parent");
        return new BluetoothEnableListener() {
            @Override
            public void onEnabled(boolean enabled) {}
        };
    }

    protected void onEnableClicked() {
        if (!permissionsGranted) {
            // Only the fine location permission is requested; the texts and permissionsGranted
            // change when updateUi next runs, for example through refreshData.
            PermissionHelper.requestPermissionsIfNeeded(getHostActivity(),
                    REQUEST_CODE_LOCATION,
                    "android.permission.ACCESS_FINE_LOCATION");
        } else {
            // With the permission held, the user confirms first; the callback reports to the
            // listener only from onPositive.
            Dialogs.showConfirmDialog(getHostActivity(),
                    0,
                    null,
                    R.string.Onboarding_enable_bluetooth_request,
                    R.string.ALLOW,
                    R.string.CANCEL,
                    new Dialogs.ButtonCallback() {
                        @Override
                        public void onPositive() {
                            // The adapter is switched on and the listener is told once the adapter
                            // is on or has started turning on. Otherwise nothing is sent and the
                            // screen stays.
                            if (BluetoothAdapterFactory.getAdapter().isEnabled()
                                    || BluetoothAdapterFactory.getAdapter().enable())
                                getListener().onEnabled(true);
                        }
                    });
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater,
            @Nullable ViewGroup container,
            Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.ui_setupdevices_enable_bluetooth_fragment,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        information =
                (UIItemInformation) StdFragment.findView(view, R.id.ui_sdebf_information);

        turnOnButton = (UIButton) findView(view, R.id.ui_sdebf_turn_on_bluetooth);

        if (!(permissionsGranted = PermissionHelper.hasFineLocation(getHostActivity()))) {
            information.setDetailText(R.string.Onboarding_enable_bluetooth_permissions_desc, false);

            turnOnButton.setText(R.string.ENABLE_LOCATION_SERVICES);
        }

        turnOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEnableClicked();
            }
        });

        // This view is looked up without findView and may be absent from the layout; when it is
        // present, a tap reports false.
        View notNow = view.findViewById(R.id.ui_sdebf_not_now);
        if (notNow != null) {
            notNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onEnabled(false);
                }
            });
        }

        // Runs last, so the views and permissionsGranted are set before it may report an adapter
        // that is already enabled.
        updateUi();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
