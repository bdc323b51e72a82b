/*
 * Shows the maps-download pop-up from its own layout; its close button sends a back press to the
 * host activity, so closing follows the host's normal back handling rather than any logic here.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class OnboardingMapsPopupFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCOnboardingMapsDownloadPopUpFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_maps_popup_fragment, container, false);
        UIButton closeButton = (UIButton) StdFragment.findView(view, R.id.bc_obmapspop_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return "BCOnboardingMapsDownloadPopUpFragment";
    }
}
