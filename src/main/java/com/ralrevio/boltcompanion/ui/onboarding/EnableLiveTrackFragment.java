/*
 * Shows an onboarding page where the user turns live tracking on or off, plus a next button and a
 * permission warning. The switch starts from the stored StdCfgManager setting and writes changes
 * back. Turning it on first requires doze permissions, and the switch reverts if they are not
 * granted. Without a cloud account, as reported by the host, the switch is disabled with an
 * explanation. The warning is recomputed in onResume, so it updates after the user returns from
 * granting permissions elsewhere.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.PermissionChecker;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemView;

/**
 * Let the user enable live tracking.
 */
public class EnableLiveTrackFragment extends StdFragment {
    @NonNull
    private static final String TAG = "BCOnboardingEnableLiveTrackFragment";

    public interface EnableLiveTrackListener {

        /**
         * @return true if the user has a cloud account, required for live tracking.
         */
        boolean hasCloudAccount();

        void onLiveTrackNextClicked();
    }

    @NonNull
    private EnableLiveTrackListener getParentListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof EnableLiveTrackListener) {
            return (EnableLiveTrackListener) activity;
        }
        Log2.error(TAG, "getParent no parent");
        // This fallback reports no cloud account, so without a proper host the switch is disabled
        // and the warning stays hidden.
        return new EnableLiveTrackListener() {
            @Override
            public boolean hasCloudAccount() {
                return false;
            }

            @Override
            public void onLiveTrackNextClicked() {
                // do nothing
            }
        };
    }

    @NonNull
    private final EnableLiveTrackViews views = new EnableLiveTrackViews();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_enable_livetrack_fragment, container,
                false);

        // Read once when the view is built; later changes come only from this switch's listener.
        boolean isLTEnabled = StdCfgManager.getInstance().isLiveTrackingEnabled();

        final UIItemSwitchLine2 liveTrackSwitch = (UIItemSwitchLine2) findView(view, R.id.bc_obelt_switch);
        if (!getParentListener().hasCloudAccount()) {
            // Both the switch and the row's clickability are turned off, so the stored value shown
            // below cannot be changed from here.
            liveTrackSwitch.setLine2Text(R.string.live_track_requires_cloud_account, false);
            liveTrackSwitch.disableSwitch();
            liveTrackSwitch.setClickable(false);
        } else {
            liveTrackSwitch.setLine2Text(R.string.live_track_requires_phone, false);
        }
        // Setting the state without a callback keeps the initial value from running the listener
        // and rewriting the config.
        liveTrackSwitch.setCheckedNoCallback(isLTEnabled);
        liveTrackSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(@NonNull UIItemView item, boolean isChecked) {
                Activity activity = getActivity();
                // ensureDozePermissions is called only when turning the switch on. If it returns
                // false, the switch is put back off without a callback and the config is left as
                // it was. For example, isChecked true with permissions refused gives switch off
                // and config unchanged; turning it off is always stored.
                if (isChecked && !PermissionChecker.ensureDozePermissions(activity)) {
                    liveTrackSwitch.setCheckedNoCallback(false);
                } else {
                    StdCfgManager.getInstance().setLiveTrackingEnabled(isChecked);
                }
            }
        });

        UIButton nextBtn = (UIButton) findView(view, R.id.bc_obelt_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().onLiveTrackNextClicked();
            }
        });

        // Kept so updateWarningVisibility can reach them from onResume.
        views.warningIcon = (ImageView) findView(view, R.id.bc_obelt_warning_icon);
        views.warningText = (TextView) findView(view, R.id.bc_obelt_warning_text);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because doze permissions can change while the user is in another
        // screen.
        updateWarningVisibility();
    }

    private static class EnableLiveTrackViews {
        private @Nullable
        ImageView warningIcon;
        private @Nullable
        TextView warningText;
    }

    private void updateWarningVisibility() {
        // Before the view exists there is nothing to update, so the check is skipped.
        if ((views.warningIcon != null) && (null != views.warningText)) {
            boolean hasCloudAccount = getParentListener().hasCloudAccount();
            // Shown only when a cloud account exists but doze permissions are missing; with no
            // account it stays hidden whatever the permission state.
            boolean showWarning = hasCloudAccount && !PermissionChecker.hasDozePermissions(getHostActivity());
            if (showWarning) {
                views.warningIcon.setVisibility(View.VISIBLE);
                views.warningText.setVisibility(View.VISIBLE);
            } else {
                views.warningIcon.setVisibility(View.GONE);
                views.warningText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
