/*
 * Shows a placeholder settings tab while a device is installing. It displays the device name
 * passed in through its arguments and offers a button that opens the device list.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.BCBoltListActivity;
import com.ralrevio.support.managers.StdFragment;
import app.log.Log2;

public class SettingsTabInstallingFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCSettingsTabFragmentRnnrInstalling";

    /**
     * Use this factory instead of the constructor: the name travels in the fragment arguments
     * under the key deviceName, which the framework keeps when the fragment is recreated.
     */
    @NonNull
    public static SettingsTabInstallingFragment newInstance(@NonNull String deviceName) {
        SettingsTabInstallingFragment fragment = new SettingsTabInstallingFragment();
        Bundle bundle = new Bundle();
        bundle.putString("deviceName", deviceName);
        fragment.setArguments(bundle);
        return fragment;
    }

    //
    // StdFragment
    //


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.bc_settings_tab_fragment_rnnr_installing, container, false);
        assert contentView != null;

        // If the deviceName argument is missing, for example when the fragment was built without
        // newInstance, the default name is shown.
        String elemntName = getArgumentsOrNew().getString("deviceName", "ELEMNT RIVAL");

        ((TextView) findView(contentView, R.id.bc_stfi_elemnt_name)).setText(elemntName);

        findView(contentView, R.id.bc_stfi_devices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log2.verbose(TAG, "onDevicesClicked");
                // The click can arrive after the fragment has detached, so the device list is
                // opened only while an activity is live.
                Activity activity = getLiveActivity();
                if (activity != null) {
                    BCBoltListActivity.launch(activity);
                }
            }
        });

        return contentView;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }


}
