/*
 * Shows an overlay view in place of the settings and passes the overlay's ready signal to the host
 * activity as a retry.
 */
package com.ralrevio.boltcompanion.ui.settingstab;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.ui.views.BCNoBtleOverlayView;
import com.ralrevio.support.managers.BaseActivity;
import com.ralrevio.support.managers.StdFragment;

public class NoBtleSettingsTabFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCSettingsTabFragmentNoBtle";
    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }


    ///////////////////////////////////////////////////////////////////////////
    // LISTENER
    ///////////////////////////////////////////////////////////////////////////

    public interface NoBtleListener {
        void onRetryClicked();
    }

    /**
     * Returns the host activity when it implements NoBtleListener. Otherwise it logs an error and
     * returns a listener that does nothing, so callers never get null.
     */
    @NonNull
    private NoBtleListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof NoBtleListener) {
            return (NoBtleListener) activity;
        } else {
            Log2.error(getLogTag(), "getParent no parent");
            return new NoBtleListener() {
                @Override
                public void onRetryClicked() { }
            };
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UI
    ///////////////////////////////////////////////////////////////////////////

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        BCNoBtleOverlayView view = (BCNoBtleOverlayView) inflater.inflate(R.layout.bc_settings_tab_fragment_no_btle, container, false);
        // The host must be a BaseActivity or this cast throws. The listener is fetched when
        // onReady fires, not when the view is set up.
        view.setup((BaseActivity) getHostActivity(), new BCNoBtleOverlayView.ReadyListener() {
            @Override
            public void onReady() {
                getListener().onRetryClicked();
            }
        });
        return view;
    }

}
