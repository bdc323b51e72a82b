/*
 * Builds the card of workout actions: split laps, merge laps, revert to the original, and delete.
 * bindWorkout asks the listener once which actions apply and hides split/merge or revert when they
 * do not. Each button press calls the listener fetched at click time, so a listener set later
 * through setParent still receives the clicks.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.fit.session.StdPeriodDao;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.ui.common.UIButton;

@SuppressLint("ViewConstructor")
public class EditWorkoutActionsCard extends EditWorkoutCard {

    @NonNull
    private final static String TAG = "UIItemEditWorkoutCardSummary";

    /**
     * Implemented by the workout editor. The can* checks decide which buttons are shown, and the
     * other methods receive the button presses.
     */
    public interface ActionsListener {

        boolean canSplitLaps();

        void onSplitOrMerge(int midPointIndex);

        boolean canRevert();

        void onRevert();

        void onDelete();

    }

    @Nullable
    private ActionsListener parentListener;

    public EditWorkoutActionsCard(@NonNull Context context, @Nullable ActionsListener parentListener) {
        super(context);
        this.parentListener = parentListener;
    }

    /**
     * Fallback while no listener is set. A new instance is returned each call, with both checks
     * false and every action doing nothing, so the optional buttons are hidden.
     */
    @NonNull
    private ActionsListener getParentListener() {
        if (parentListener != null) {
            return parentListener;
        }

        return new ActionsListener() {
            @Override
            public boolean canSplitLaps() {
                return false;
            }

            @Override
            public void onSplitOrMerge(int n) {

            }

            @Override
            public boolean canRevert() {
                return false;
            }

            @Override
            public void onRevert() {

            }

            @Override
            public void onDelete() {

            }
        };
    }

    @Override
    @NonNull
    public String getTAG() {
        return TAG;
    }

    @Override
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.ui_edit_workout_card_actions;
    }

    @Override
    @NonNull
    public WorkoutCardType getCardType() {
        return WorkoutCardType.ACTIONS;
    }

    public void setParent(@Nullable ActionsListener parentListener) {
        this.parentListener = parentListener;
    }

    @Override
    public void bindWorkout(@NonNull StdPeriodDao workout) {
        // The visibility checks use this snapshot, but the click handlers call getParentListener
        // again when pressed.
        final ActionsListener participant = getParentListener();

        // SPLIT / MERGE

        UIButton splitLapsBtn = findViewById(R.id.ew_ac_split_laps);
        UIButton mergeLapsBtn = findViewById(R.id.ew_ac_merge_laps);

        // Split and merge are shown or hidden together, based on the single canSplitLaps check.
        if (participant.canSplitLaps()) {
            splitLapsBtn.setVisibility(View.VISIBLE);
            mergeLapsBtn.setVisibility(View.VISIBLE);

            splitLapsBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Split passes 0 and merge passes 1 to the shared onSplitOrMerge callback.
                    getParentListener().onSplitOrMerge(0);
                }
            });
            mergeLapsBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParentListener().onSplitOrMerge(1);
                }
            });
        } else {
            splitLapsBtn.setVisibility(View.GONE);
            mergeLapsBtn.setVisibility(View.GONE);
        }

        // REVERT

        UIButton revertBtn = findViewById(R.id.ew_ac_revert_to_original);

        if (participant.canRevert()) {
            revertBtn.setVisibility(View.VISIBLE);

            revertBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getParentListener().onRevert();
                }
            });
        } else {
            revertBtn.setVisibility(View.GONE);
        }

        // DELETE

        UIButton deleteBtn = findViewById(R.id.ew_ac_delete);

        // Delete is wired without any check, and its visibility is left as the layout defines it.
        deleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getParentListener().onDelete();
            }
        });
    }
}
