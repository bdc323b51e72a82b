/*
 * Lets the user pick the wrist a device is worn on and mirrors the stored choice in the UI. The
 * device id comes from the fragment arguments. The wrist buttons write body position 1 (left) or 2
 * (right) to BoltConfigManager without restyling anything themselves. A config-change receiver,
 * attached from onStart to onStop, calls updateWristSelection on every change it receives; that
 * method re-reads the position and restyles both buttons and the image. The next button and a
 * missing id are reported to the host activity through WatchLocationListener.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.config2.ProfileSettingKey;
import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class WatchLocationFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCOnboardingWatchLocationFragment";

    /**
     * Implemented by the host activity. Here onLocationResult is called only with false, from
     * onCreate, and onNextClicked from the next button.
     */
    protected interface WatchLocationListener {

        void onLocationResult(boolean isSelected);

        void onNextClicked();
    }

    /**
     * All three callbacks ignore which setting changed and refresh the wrist display. Receives
     * changes only while attached, between onStart and onStop.
     */
    @NonNull
    private BoltCfgManager.CfgChangeReceiver cfgListener = new BoltCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String boltId, int subType, @NonNull ProfileSettingKey settingKey, @Nullable String who) {
            Log2.info(WatchLocationFragment.this.getLogTag(), "<< BCCfgManager onCfgChanged", boltId, subType, settingKey);
            updateWristSelection();
        }

        @Override
        protected void onBoltCfgChanged(@Nullable String boltId, int subType, @NonNull BoltDeviceApi.DeviceSetting setting, @Nullable String who) {
            Log2.info(WatchLocationFragment.this.getLogTag(), "<< BCCfgManager onBoltCfgChanged", boltId, subType, setting);
            updateWristSelection();
        }

        @Override
        protected void onCompCfgChanged(@NonNull BoltDeviceApi.ProfileField field) {
            Log2.debug(WatchLocationFragment.this.getLogTag(), "<< BCCfgManager onCompCfgChanged", field);
            updateWristSelection();
        }
    };

    private static final class WristViews {
        @NonNull
        Button leftWristButton;
        @NonNull
        Button rightWristButton;
        @NonNull
        ImageView wristImage;
    }

    /**
     * Replaced by the argument in onCreate; keeps its initial value when the argument is missing.
     */
    @NonNull
    String boltId = "";
    
    @NonNull
    WristViews views = new WristViews();

    /**
     * Stores the id under "boltId", the key that onCreate reads.
     */
    @NonNull
    protected static WatchLocationFragment newInstance(String boltId) {
        WatchLocationFragment fragment = new WatchLocationFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a no-op listener after logging when the activity does not implement the interface,
     * so callers need no null check.
     */
    @NonNull
    private WatchLocationListener getParentListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof WatchLocationListener) {
            return (WatchLocationListener) activity;
        }

        Log2.error(TAG, "getParent no parent");

        return new WatchLocationListener() {
            @Override
            public void onLocationResult(boolean wasModified) {
            }

            @Override
            public void onNextClicked() {
                
            }
        };
    }

    /**
     * Only a stored position of 1 counts as left; 2 or any other value shows right. Example: with
     * 2 stored, the right button gets the selected background and white text, the left gets the
     * unselected one and black text, and the right-wrist image is shown. Needs the views bound and
     * a host activity for the drawables.
     */
    private void updateWristSelection() {
        boolean isLeft = BoltConfigManager.getInstance().getBodyPosition(boltId) == 1;
        if (isLeft) {
            views.leftWristButton.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.button_rounded_selected));
            views.leftWristButton.setTextColor(Color.WHITE);
            views.rightWristButton.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.button_rounded_unselected));
            views.rightWristButton.setTextColor(Color.BLACK);
            views.wristImage.setImageResource(R.drawable.asset_rival_left_wrist);
        } else {
            views.rightWristButton.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.button_rounded_selected));
            views.rightWristButton.setTextColor(Color.WHITE);
            views.leftWristButton.setBackground(ContextCompat.getDrawable(getHostActivity(), R.drawable.button_rounded_unselected));
            views.leftWristButton.setTextColor(Color.BLACK);
            views.wristImage.setImageResource(R.drawable.asset_rival_right_wrist);
        }
    }
    
    /**
     * A missing id is reported as onLocationResult(false), but the fragment carries on and still
     * builds its view.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String boltId = getArgumentsOrNew().getString("boltId", null);
        if (boltId == null) {
            getParentListener().onLocationResult(false);
        } else {
            this.boltId = boltId;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_onboarding_watch_location_fragment, container, false);
        views.wristImage = findView(rootView, R.id.bc_obwl_image_view);
        views.leftWristButton = findView(rootView, R.id.bc_obwl_left_wrist_button);
        // Only writes the setting; the display changes when cfgListener receives a change and
        // calls updateWristSelection.
        views.leftWristButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BoltConfigManager.getInstance().setBodyPosition(boltId, 1);
            }
        });
        views.rightWristButton = findView(rootView, R.id.bc_obwl_right_wrist_button);
        views.rightWristButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes 2, the right-wrist value; as with the left button, the restyle comes
                // through cfgListener.
                BoltConfigManager.getInstance().setBodyPosition(boltId, 2);
            }
        });

        UIButton nextButton = findView(rootView, R.id.bc_obwl_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().onNextClicked();
            }
        });

        // Paints the stored position once here, because cfgListener is not attached until onStart.
        updateWristSelection();
        return rootView;
    }

    /**
     * Attaches after super.onStart, using the host activity.
     */
    @Override
    public final void onStart() {
        super.onStart();
        cfgListener.attach(getHostActivity());
    }

    /**
     * Detaches once stopped, so no config change touches the views until the next onStart.
     */
    @Override
    public final void onStop() {
        super.onStop();
        cfgListener.detach();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
