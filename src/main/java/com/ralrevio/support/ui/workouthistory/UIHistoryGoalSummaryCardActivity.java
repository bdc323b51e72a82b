/*
 * Hosts a goal summary card screen by passing launch options through an Intent. start packs an
 * optional integer type and four flags into the Intent, and the createInitialFragment override
 * reads them back under the same keys to build GoalSummaryCardFragment. The extra keys and
 * defaults in the two methods must stay in step.
 */
package com.ralrevio.support.ui.workouthistory;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.support.ui.common.FragmentHostActivity;

public class UIHistoryGoalSummaryCardActivity extends FragmentHostActivity {

    @NonNull
    private static final String TAG = "UIHistoryGoalSummaryCardActivity";

    public static void start(@NonNull Context context, @Nullable Integer cruxBoltType , boolean hasRun, boolean hasSwim, boolean hasGym, boolean isStepsAllowed) {
        Intent intent = new Intent(context, UIHistoryGoalSummaryCardActivity.class);
        // A null type is left out of the Intent entirely, so the reader below finds no extra and
        // falls back to its -1 default.
        if (cruxBoltType != null) {
            intent.putExtra("cruxBoltType", cruxBoltType);
        }
        intent.putExtra("hasRun", hasRun);
        intent.putExtra("hasSwim", hasSwim);
        intent.putExtra("hasGym", hasGym);
        intent.putExtra("isStepsAllowed", isStepsAllowed);

        context.startActivity(intent);
    }


    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected Fragment createInitialFragment() {
        final Intent intent = getLaunchIntent();

        // -1 marks an absent type and is mapped back to null below, so calling start with -1 gives
        // the same fragment as calling it with null.
        final int cruxBoltType = intent.getIntExtra("cruxBoltType", -1);
        final boolean hasRun = intent.getBooleanExtra("hasRun", false);
        final boolean hasSwim = intent.getBooleanExtra("hasSwim", false);
        final boolean hasGym = intent.getBooleanExtra("hasGym", false);
        // Steps default to allowed when the extra is missing, while the other three flags default
        // to false.
        final boolean isStepsAllowed = intent.getBooleanExtra("isStepsAllowed", true);

        Log2.infoValue(TAG, "createFragment cruxBoltType", cruxBoltType);
        Log2.infoValues(TAG, "createFragment hasRun, hasSwim, hasGym, isStepsAllowed", hasRun, hasSwim, hasGym, isStepsAllowed);

        return GoalSummaryCardFragment.newInstance((cruxBoltType == -1) ? null : cruxBoltType , hasRun, hasSwim, hasGym, isStepsAllowed);
    }


}
