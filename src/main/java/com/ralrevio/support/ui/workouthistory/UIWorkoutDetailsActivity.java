/*
 * Hosts the workout details screen and handles the requests its fragments make through
 * DetailsHost. launch stores a WorkoutId, a session count and an animation flag in the Intent.
 * createInitialFragment reads the id back into the workoutId field, which later upload requests
 * and activity results depend on, and builds WorkoutDetailsFragment. Upload and card order screens
 * are pushed on top with addFragmentSlideLeft, and finish plays the reverse slide when the launch
 * was animated.
 */
package com.ralrevio.support.ui.workouthistory;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.WorkoutId;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.ui.common.FragmentHostActivity;

/**
 * Launcher Activity for Workout Details
 */
public class UIWorkoutDetailsActivity extends FragmentHostActivity implements WorkoutDetailsFragment.DetailsHost {

    /**
     * Request codes matched in onActivityResult; results with any other code are passed to the
     * superclass.
     */
    public static final int REQUEST_CLOUD_LOGIN = 52521;

    public static final int REQUEST_SESSION_CHANGE = 52522;

    @NonNull
    private static final String TAG = "UIWorkoutDetailsActivity";


    public static void launch(@NonNull Activity act, @NonNull WorkoutId workoutId, int sessionCount, boolean animate) {
        Log2.infoValue(TAG, "launch", workoutId);

        final Intent intent = new Intent(act, UIWorkoutDetailsActivity.class);
        workoutId.putInIntent(intent, "stdWorkoutId");
        intent.putExtra("sessionCount", sessionCount);
        intent.putExtra("animateUD", animate);
        act.startActivity(intent);

        // The slide is applied right after startActivity so it replaces the default transition for
        // this launch; finish reads the same flag to play the matching exit.
        if (animate) {
            act.overridePendingTransition(R.anim.slide_bottom_to_top_in, R.anim.slide_bottom_to_top_out);
        }

    }

    /**
     * Set only in createInitialFragment. It is null before that or when the Intent holds no valid
     * id, and in that case upload requests only log an error.
     */
    @Nullable
    private WorkoutId workoutId;

    @Override
    public void onLoadFailed() {
        Log2.info(TAG, "closeUIWorkoutDetailsUploadFragment");
        finish();
    }

    @Override
    public void onUploadRequested() {
        Log2.info(TAG, "showUIWorkoutDetailsUploadFragment");
        if (workoutId == null) {
            Log2.error(TAG, "showUIWorkoutDetailsUploadFragment mStdWorkoutId is null");
        } else {
            addFragmentSlideLeft(WorkoutDetailsUploadFragment.newInstance(workoutId), "UIWorkoutDetailsUploadFragment", true);
        }
    }

    @Override
    public void finishHost() {
        Log2.info(TAG, "closeUIWorkoutDetailsFragment");
        finish();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        // The id is kept in the field, not just passed on, so the upload handler and
        // onActivityResult can build further fragments for the same workout.
        workoutId = WorkoutId.fromIntent(getLaunchIntent(), "stdWorkoutId");
        if (workoutId == null) {
            Log2.error(TAG, "createFragment invalid args");
            return null;
        }
        int sessionCount = getLaunchIntent().getIntExtra("sessionCount",0);
        return WorkoutDetailsFragment.newInstance(workoutId, sessionCount);
    }

    @Override
    public void finish() {
        super.finish();

        // The flag is read from the launch Intent, so the exit animation mirrors whatever launch
        // chose.
        if (getLaunchIntent().getBooleanExtra("animateUD", false)) {
            overridePendingTransition(R.anim.slide_top_to_bottom_in, R.anim.slide_top_to_bottom_out);
        }

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CLOUD_LOGIN:
                // Only result code 99 opens the upload screen; any other result for this request
                // is ignored.
                if (resultCode == 99) {
                    Log2.info(TAG, "onActivityResult CLOUD_LOGIN_SIGNUP_SUCCESS");
                    if (workoutId == null) {
                        Log2.error(TAG, "onActivityResult mStdWorkoutId is null");
                    } else {
                        addFragmentSlideLeft(WorkoutDetailsUploadFragment.newInstance(workoutId), "UIWorkoutDetailsUploadFragment", true);
                    }
                }
                break;

            case REQUEST_SESSION_CHANGE:
                // 99 closes the whole details screen. 98 rebuilds the details fragment in place
                // with the original session count, because that count is held only in the launch
                // Intent.
                if (resultCode == 99) {
                    this.finishHost();
                }else if(resultCode == 98){

                    int sessionCount = getLaunchIntent().getIntExtra("sessionCount",0);
                    replaceFragment(WorkoutDetailsFragment.newInstance(workoutId, sessionCount));

                }
                 break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onManageCards(int sessionCount) {
        Log2.info(TAG, "showUIWorkoutDetailsCardOrderFragment");
        addFragmentSlideLeft(CardOrderFragment.newInstance(sessionCount), "UIWorkoutDetailsCardOrderFragment", true);
    }

    @Override
    protected boolean isFwuEnabled() {
        return true;
    }

}
