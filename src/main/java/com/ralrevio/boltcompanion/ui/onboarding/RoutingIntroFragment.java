/*
 * Shows the routing introduction step: a looping help video and a Next button. Next opens a
 * confirm dialog with the routes disclaimer, and accepting it calls onDisclaimerAccepted on the
 * hosting activity. setUserVisibleHint shows or hides the video as the page comes and goes.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.view.Dialogs;
import app.log.Log2;

/**
 * <pre>
 * +---------------------------------+
 * | Introduction                    |
 * |                                 |
 * |  (Routing Help Video)           |
 * |                                 |
 * | > Next                          |
 * +---------------------------------+
 */
public class RoutingIntroFragment extends StdFragment {

    @NonNull private static final String TAG = "BCOnboardingRoutingIntroFragment";
    /**
     * Set in onCreateView; null before that, which setUserVisibleHint checks.
     */
    @Nullable private VideoView videoView;

    /**
     * Implemented by the host activity; getParent uses a host whose onDisclaimerAccepted does
     * nothing when the activity lacks it.
     */
    protected interface RoutingIntroHost {
        void onDisclaimerAccepted();
    }

    private void showDisclaimer() {
        // Without a live activity no dialog can be shown, so the tap is dropped.
        Activity activity = getLiveActivity();
        if (activity == null) {
            return;
        }
        Dialogs.showConfirmDialog(
                activity,
                0,
                getStringRes(R.string.onboarding_Be_careful),
                getStringRes(R.string.onboarding_routes_disclaimer),
                getStringRes(R.string.Accept),
                getStringRes(R.string.cancel),
                new Dialogs.ButtonCallback() {
                    @Override
                    protected void onPositive() {
                        getParent().onDisclaimerAccepted();
                    }
                });
    }


    /**
     * Resolved at call time, so the dialog callback reaches whichever activity is live when the
     * user accepts.
     */
    private @NonNull RoutingIntroHost getParent() {
        Activity activity = getLiveActivity();

        if (activity instanceof RoutingIntroHost) {
            return (RoutingIntroHost) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new RoutingIntroHost() {
                @Override public void onDisclaimerAccepted() {}
            };
        }
    }

    /**
     * Looping is set on the player and playback starts only in the prepared callback, once the
     * media has loaded; setZOrderOnTop draws the video surface above the window.
     */
    private void playVideo(@NonNull String videoPath, @NonNull VideoView videoView, boolean looping) {
        videoView.setZOrderOnTop(true);
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
                videoView.start();
            }
        });
    }

    @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_routing_intro_fragment, container, false);
        UIButton nextButton = StdFragment.findView(view, R.id.bc_obri_next);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showDisclaimer();
            }
        });

        videoView = StdFragment.findView(view, R.id.bc_obri_video);
        // Builds an android.resource URI for a raw resource in this app's package.
        String path = "android.resource://" + getHostActivity().getPackageName() + "/2131820576";
        playVideo(path, videoView, true);

        return view;
    }

    /**
     * Shows the video only while the page is visible to the user; before onCreateView the view is
     * null and nothing changes.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (videoView != null) {
            if (isVisibleToUser) {
                videoView.setVisibility(View.VISIBLE);
            } else {
                videoView.setVisibility(View.GONE);
            }
        }
    }

    @Override protected @NonNull String getLogTag() {
        return TAG;
    }
}
