package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemView;

public class LocationSharingFragment extends StdFragment {

    private static final String TAG = "BCOnboardingLocationSharingFragment";

    /**
     * Callbacks the parent activity implements to react to this screen. The fragment only forwards
     * taps and keeps no state of its own.
     */
    public interface LocationSharingHost {

        void onEmailClicked();

        void onNextClicked();

    }

    // //////////////////////////////////////////////////////////////////////
    // HELPERS
    // //////////////////////////////////////////////////////////////////////

    @NonNull
    private LocationSharingHost getHostListener() {
        // The parent comes from getParentActivity here, while onCreateView sets the title on
        // getHostActivity.
        Activity host = getParentActivity();
        if (host instanceof LocationSharingHost) {
            return (LocationSharingHost) host;
        } else {
            Log2.error(TAG, "getParent no parent");
            // If the parent does not implement the interface, a logged empty implementation is
            // returned, so taps do nothing instead of failing on a cast.
            return new LocationSharingHost() {
                @Override
                public void onEmailClicked() {
                }

                @Override
                public void onNextClicked() {
                }
            };
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // StdFragment
    // /////////////////////////////////////////////////////////////////////

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_location_sharing_fragment, container, false);
        UIItemAction emailItem = findView(view, R.id.bc_obls_email);
        emailItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
            @Override
            public void onUIItemClick(@NonNull UIItemView view) {
                // The host is resolved at tap time rather than cached, so whichever activity is
                // attached when the user taps receives the call.
                getHostListener().onEmailClicked();
            }
        });
        UIButton button = findView(view, R.id.bc_obls_next);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getHostListener().onNextClicked();
            }
        });
        // The title is set each time the view is inflated, so it is applied again after the view
        // is recreated.
        Activity hostActivity = getHostActivity();
        hostActivity.setTitle(R.string.settings_LOCATION_SHARING);
        return view;
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
