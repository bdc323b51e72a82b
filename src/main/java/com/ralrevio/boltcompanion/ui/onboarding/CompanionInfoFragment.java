/*
 * Shows an onboarding page with a next button and a bundled video that plays once as soon as it is
 * prepared. The next button is forwarded to the host through CompanionInfoListener, with a
 * do-nothing fallback when the host lacks the interface. The VideoView is kept in a small holder
 * so that setUserVisibleHint can show it while the page is visible to the user and remove it from
 * layout otherwise.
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

import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

/**
 * Show how to use the companion app.
 */
public class CompanionInfoFragment extends StdFragment {
    @NonNull
    private static final String TAG = "BCOnboardingCompanionFragment";

    /**
     * Being protected, this interface can only be implemented by classes in this package or by
     * subclasses.
     */
    protected interface CompanionInfoListener {
        void onCompanionNextClicked();
    }

    @NonNull
    private CompanionInfoListener getParentListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof CompanionInfoListener) {
            return (CompanionInfoListener) activity;
        }
        Log2.error(TAG, "getParent no parent");
        return new CompanionInfoListener() {
            @Override
            public void onCompanionNextClicked() {
                // do nothing
            }
        };
    }

    /**
     * The holder's video is set in onCreateView; the visibility hint reads it from there.
     */
    @NonNull
    private CompanionInfoViews views = new CompanionInfoViews();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bc_onboarding_companion_info_fragment, container,
                false);

        UIButton nextBtn = (UIButton) findView(view, R.id.bc_obcomp_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().onCompanionNextClicked();
            }
        });

        views.video = (VideoView) findView(view, R.id.bc_obcomp_video);
        playVideo("android.resource://" + getHostActivity().getPackageName() + "/" + R.raw.companion_app, views.video, false);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // GONE rather than INVISIBLE, so the hidden video also takes no layout space.
        if (isVisibleToUser) {
            views.video.setVisibility(View.VISIBLE);
        } else {
            views.video.setVisibility(View.GONE);
        }
    }

    private static class CompanionInfoViews {
        @NonNull
        private VideoView video;
    }

    private void playVideo(@NonNull String videoPath, @NonNull final VideoView video, final boolean looping) {
        // setZOrderOnTop draws the video surface above the window, so it is not hidden behind the
        // fragment's own views.
        video.setZOrderOnTop(true);
        video.setVideoPath(videoPath);
        // setVideoPath prepares the player asynchronously, so looping and start wait for
        // onPrepared; both parameters are final so the listener can capture them.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(looping);
                video.start();
            }
        });
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
