/*
 * Shows a static information page about downloading maps, with one next button. The button is
 * forwarded to the host's DownloadMapsInfoListener, which is resolved at click time through
 * getLiveActivity. A do-nothing listener that only logs an error is used when the host does not
 * implement the interface.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

/**
 * Show information about downloading maps.
 */
public class DownloadMapsInfoFragment extends StdFragment {
    @NonNull
    private static final String TAG = "BCOnboardingDownloadMapsInfoFragment";

    /**
     * Protected, so only same-package classes or subclasses can implement it.
     */
    protected interface DownloadMapsInfoListener {
        void onDownloadMapsNextClicked();
    }

    @NonNull
    private DownloadMapsInfoListener getParentListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof DownloadMapsInfoListener) {
            return (DownloadMapsInfoListener) activity;
        }
        Log2.error(TAG, "getParent no parent");
        return new DownloadMapsInfoListener() {
            @Override
            public void onDownloadMapsNextClicked() {
                // do nothing
            }
        };
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_download_maps_info_fragment, container,
                false);

        // The layout must place a UIButton under this id, or the cast throws ClassCastException.
        UIButton nextBtn = (UIButton) findView(view, R.id.bc_obdmi_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().onDownloadMapsNextClicked();
            }
        });

        return view;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
