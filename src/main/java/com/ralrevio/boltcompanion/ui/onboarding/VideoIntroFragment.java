/*
 * Plays a bundled intro video and tells the host activity when the user moves on. onCreateView
 * binds four views, points the VideoView at a raw resource and sets the listeners. Once the video
 * is prepared it starts and the skip button appears; on completion resetVideo hides the video and
 * shows the play and replay buttons. Play and skip both drop the handler's pending work, reset the
 * video and call onFinished on the activity. onPause saves the position of a playing, pausable
 * video, and onResume seeks back to it and starts again.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.NamedHandler;
import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;

public class VideoIntroFragment extends StdFragment {
    
    @NonNull
    private static final String TAG = "BCOnboardingVideoFragment";
    
    /**
     * Implemented by the host activity; onFinished is called when play or skip is clicked.
     */
    public interface VideoFinishListener {
        
        void onFinished();
    }
    
    /**
     * Its pending callbacks and messages are removed whenever play or skip is clicked.
     */
    @NonNull
    private final NamedHandler handler = new NamedHandler(TAG + "_Sequencer");
    
    /**
     * Filled in onCreateView; every method that touches these views relies on that having run
     * first.
     */
    private static class OnboardingVideoViews {
        
        @NonNull
        private VideoView videoView;
        
        @NonNull
        private TextView skipButton;
        
        @NonNull
        private TextView replayButton;
        
        @NonNull
        private UIButton playButton;
    }
    
    @NonNull
    private OnboardingVideoViews views = new OnboardingVideoViews();
    
    /**
     * Set in onPause, only while the video is playing and can pause, and cleared once onResume
     * uses it. 0 means there is nothing to resume.
     */
    private int savedPosition = 0;

    /**
     * Falls back to a no-op listener after logging, so click handlers can call onFinished without
     * a null check.
     */
    @NonNull
    private VideoFinishListener getParentListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof VideoFinishListener) {
            return (VideoFinishListener)activity;
        }
        
        Log2.error(TAG, "getParent no parent");

        return new VideoFinishListener() {
            @Override
            public void onFinished() {
            }
        };
    }
    
    /**
     * Stops only if playing, then rewinds and puts the screen in its idle state: video and skip
     * hidden, play and replay shown.
     */
    private void resetVideo() {
        if (views.videoView.isPlaying()) {
            views.videoView.stopPlayback();
        }

        views.videoView.seekTo(0);
        views.videoView.setVisibility(View.INVISIBLE);
        views.skipButton.setVisibility(View.INVISIBLE);
        views.playButton.setVisibility(View.VISIBLE);
        views.replayButton.setVisibility(View.VISIBLE);
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        View rootView = inflater.inflate(R.layout.bc_onboarding_intro_video_fragment, container, false);
        views.replayButton = findView(rootView, R.id.bc_obiv_replay);
        views.skipButton = findView(rootView, R.id.bc_obiv_skip);
        views.playButton = findView(rootView, R.id.bc_obiv_button);
        views.videoView = findView(rootView, R.id.bc_obiv_video);
        
        // Play ends the intro exactly as skip does; it does not start the video.
        views.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacksAndMessages(null);
                
                resetVideo();
                getParentListener().onFinished();
            }
        });
        
        views.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacksAndMessages(null);
                
                resetVideo();
                getParentListener().onFinished();
            }
        });
        
        // Replay rewinds and restarts the video and makes it visible; it does not change the other
        // buttons itself.
        views.replayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                views.videoView.setVisibility(View.VISIBLE);
                views.videoView.seekTo(0);
                views.videoView.start();
            }
        });
        
        // Set the video
        final String videoSource = "android.resource://" + getHostActivity().getPackageName() + "/" + R.raw.elemnt_intro;
        views.videoView.setVideoPath(videoSource);
        
        // Hides play, removes replay from the layout with GONE, and shows the video and skip
        // before starting.
        views.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                views.playButton.setVisibility(View.INVISIBLE);
                views.replayButton.setVisibility(View.GONE);
                views.videoView.setVisibility(View.VISIBLE);
                views.skipButton.setVisibility(View.VISIBLE);
                views.videoView.start();
            }
        });
        
        // Completion returns to the idle screen but does not notify the activity; that only
        // happens through play or skip.
        views.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                resetVideo();
            }
        });
        
        return rootView;
    }
    
    /**
     * The position is saved only when the video is both playing and pausable; otherwise
     * savedPosition stays 0 and onResume does nothing. Example: paused at 12500 ms, onResume seeks
     * to 12500 and starts.
     */
    @Override
    public void onPause() {
        if (views.videoView.isPlaying()) {
            if (views.videoView.canPause()) {
                savedPosition = views.videoView.getCurrentPosition(); // pick up where we left off...
                views.videoView.pause();
            }
        }
        super.onPause();
    }

    /**
     * savedPosition is cleared before start, so a later onResume without a pause does not seek
     * again. A video paused exactly at 0 is not resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (savedPosition > 0) {
            views.videoView.seekTo(savedPosition);
            savedPosition = 0;
            views.videoView.start();
        }
    }
    
    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    @Override
    @Nullable
    protected String getScreenName() {
        return "Onboarding - Splash";
    }
}
