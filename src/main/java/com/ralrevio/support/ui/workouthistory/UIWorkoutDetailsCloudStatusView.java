/*
 * Shows a workout's cloud sync state in one of three looks: complete, syncing or failed.
 * refreshView picks the look from the caller's completion flag, network availability and
 * CloudWorkoutSyncManager's syncing state. One of the three private setters then sets the progress
 * bar, text, icon and background tint. The icon is shown as a check when complete and as a refresh
 * icon on failure with a network. A tap in either state asks the sync manager for a sync and
 * forces the syncing look.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.cloud.CloudWorkoutSyncManager;
import app.http.NetworkUtils;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;

/**
 * Displays whether the workout was synced to the cloud or not.
 */
public class UIWorkoutDetailsCloudStatusView extends ConstraintLayout {

    @NonNull
    private static final String TAG = "UIWorkoutDetailsCloudStatusView";

    @Nullable
    private TextView descriptionView;

    @Nullable
    private View backgroundView;

    @Nullable
    private ProgressBar progressBar;

    @Nullable
    private ImageButton iconButton;

    public UIWorkoutDetailsCloudStatusView(@NonNull Context context) {
        super(context);
        initView(context, null, 0);
    }

    public UIWorkoutDetailsCloudStatusView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public UIWorkoutDetailsCloudStatusView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    private void setUIComplete(@NonNull Context context) {
        Log2.info(TAG, "setUIComplete");

        // INVISIBLE keeps the progress bar's space here, while the failed state uses GONE.
        progressBar.setVisibility(INVISIBLE);

        descriptionView.setText(R.string.Workout_synced_to_the_Wahoo_cloud);

        // getDrawable may return null; in that case the tint is skipped and the button gets a null
        // image.
        final Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_check);

        if (drawable != null) {
            DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.white));
        }

        iconButton.setImageDrawable(drawable);
        iconButton.setVisibility(VISIBLE);

        final int bgColor = ContextCompat.getColor(context, R.color.wahoo_blue);
        backgroundView.setBackgroundTintList(ColorStateList.valueOf(bgColor));
    }

    private void setUISyncing(@NonNull Context context) {
        Log2.info(TAG, "setUISyncing");

        progressBar.setVisibility(VISIBLE);

        descriptionView.setText(R.string.Syncing_to_the_wahoo_cloud);

        // The icon is hidden while syncing, so no further sync can be requested from this view
        // until the state changes.
        iconButton.setVisibility(GONE);

        final int bgColor = ContextCompat.getColor(context, R.color.wahoo_blue);
        backgroundView.setBackgroundTintList(ColorStateList.valueOf(bgColor));
    }

    private void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ui_workout_detail_cloud_status_view, this, true);

        backgroundView = findViewById(R.id.bc_wdcs_bg);
        descriptionView = (TextView) findViewById(R.id.bc_wdcs_desc);
        iconButton = (ImageButton) findViewById(R.id.bc_wdcs_icon);
        if (iconButton != null) {
            iconButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A delay of 0 asks for a sync right away. refreshView(false, true) then shows
                    // the syncing look even before the manager reports syncing, as long as the
                    // network is up.
                    CloudWorkoutSyncManager.getInstance().requestSyncAfter("Workout Details User Request", 0);
                    refreshView(false, true);
                }
            });
        }
        progressBar = (ProgressBar) findViewById(R.id.bc_wdcs_progress);
    }

    private void setUIFailed(@NonNull Context context, boolean isNetworkAvailable) {
        Log2.info(TAG, "setUIFailed");

        progressBar.setVisibility(GONE);

        // The refresh button is offered only with a network; offline, the text asks for a
        // connection and no button is shown.
        if (isNetworkAvailable) {
            descriptionView.setText(R.string.Workout_failed_to_sync_to_the_wahoo_cloud);

            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_refresh);

            if (drawable != null) {
                DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.white));
            }

            iconButton.setImageDrawable(drawable);
            iconButton.setVisibility(VISIBLE);
        } else {
            descriptionView.setText(R.string.WiFi_or_cellular_connection_is_needed);
            iconButton.setVisibility(GONE);
        }

        final int bgColor = ContextCompat.getColor(context, R.color.error_red);
        backgroundView.setBackgroundTintList(ColorStateList.valueOf(bgColor));
    }

    public void refreshView(boolean isComplete, boolean forceUISync) {
        Context context = getContext();

        if (null == context) {
            Log2.error(TAG, "refreshView context is null");
            return;
        }

        // isComplete overrides every other input; network and sync state are only checked when the
        // workout is not yet synced.
        if (isComplete) {
            setUIComplete(context);
        } else {
            final boolean isNetworkAvailable = NetworkUtils.isOnline(context);
            final boolean isSyncing = CloudWorkoutSyncManager.getInstance().isSyncing();
            // Example: online and not syncing shows syncing only when forceUISync is true,
            // otherwise failed with a refresh icon. Offline always shows failed with the
            // connection message, even when forced.
            if (isNetworkAvailable && (isSyncing || forceUISync)) {
                setUISyncing(context);
            } else {
                setUIFailed(context, isNetworkAvailable);
            }
        }
    }

}
