/*
 * Inflates a layout whose only wired control is a pair button that opens the QR scan activity. The
 * fragment keeps no state of its own.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.BCQrScanActivity;
import com.ralrevio.support.managers.StdFragment;

/**
 * In this screen there is no paired device so we must allow the user to start the pairing process.
 */
public class NotPairedSettingsTabFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCSettingsTabFragmentNotPaired";

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Logs the tap and starts BCQrScanActivity from the host activity.
     */
    private void onPairClicked() {
        Log2.verbose(getLogTag(), "onPairClicked");
        BCQrScanActivity.launch(getHostActivity());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bc_settings_tab_fragment_not_paired, container, false);

        // The button is found and wired in one step. No reference to it is kept, because nothing
        // changes it after creation.
        findView(view, R.id.bcstfnp_pair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPairClicked();
            }
        });

        return view;
    }

}
