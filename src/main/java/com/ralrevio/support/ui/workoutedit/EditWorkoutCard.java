/*
 * Forms the base class for the workout-edit cards, each a ConstraintLayout that inflates its own
 * layout when constructed. getCardTypes decides which cards a workout gets: one summary card
 * chosen by workout type, an optional trim card, then the actions card last. Subclasses supply the
 * layout id, card type and tag, and fill themselves from a workout in bindWorkout. CardListener
 * joins every card's listener interface, so one object can serve all of them.
 */
package com.ralrevio.support.ui.workoutedit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.config2.StdCfgManager;
import app.fit.session.StdPeriodDao;
import app.log.Log2;

import com.ralrevio.crux.data_types.CruxAppProfileType;
import com.ralrevio.crux.track.CruxWorkoutType;

import java.util.ArrayList;
import java.util.List;

public abstract class EditWorkoutCard extends ConstraintLayout {

    @NonNull
    private final static String TAG = "UIItemEditWorkoutCard";

    public interface CardListener extends EditMultiSportCardSummary.SessionListener, EditWorkoutSummaryCard.SummaryListener, EditWorkoutActionsCard.ActionsListener, UIItemEditWorkoutCardTrim.ParentListener, EditSwimWorkoutCardSummary.SwimSummaryListener {

    }

    // Static API

    @androidx.annotation.AnyThread
    public static List<WorkoutCardType> getCardTypes(@NonNull StdPeriodDao workout) {
        // For example, a pool-swim workout (type 25) gets SUMMARY_SWIM, then TRIM because 25 is in
        // the trim list, then ACTIONS.
        List<WorkoutCardType> cards = new ArrayList<>();

        if (workout.getCruxWorkoutType() == 62) { // multisport
            cards.add(WorkoutCardType.SUMMARY_MULTI);
        } else if (workout.getCruxWorkoutType() == 25) { // pool swim
            cards.add(WorkoutCardType.SUMMARY_SWIM);
        } else {
            cards.add(WorkoutCardType.SUMMARY);
        }

        if (shouldShowTrimCard(workout)) {
            cards.add(WorkoutCardType.TRIM);
        }

        cards.add(WorkoutCardType.ACTIONS);

        return cards;
    }

    /**
     * Alpha+ profiles get the trim card for every bike workout. Otherwise the card is shown only
     * for types 65, 25 and 26.
     */
    private static boolean shouldShowTrimCard(@NonNull StdPeriodDao workout) {

        boolean isAlpha = CruxAppProfileType.isAlphaPlus(StdCfgManager.getInstance().getAppProfile(null));

        if (isAlpha) {
            if (CruxWorkoutType.isBike(workout.getCruxWorkoutType())) {
                Log2.error(TAG, "Show trim card supported for bike workouts for alpha+ users");
                return true;
            }
        }

        int val = workout.getCruxWorkoutType();

        // The negated chain is true exactly when val equals 65, 25 or 26.
        return !(val != 65
                && val != 25
                && val != 26);
    }

    // Constructors

    public EditWorkoutCard(@NonNull Context context) {
        super(context);
        // getLayoutId is called from the constructor, before subclass fields are initialized, so
        // overrides must return a constant and not read instance state.
        inflateLayout(context);
    }

    public EditWorkoutCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    public EditWorkoutCard(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    // Must implement

    public abstract String getTAG();

    @NonNull
    public abstract WorkoutCardType getCardType();

    @LayoutRes
    protected abstract int getLayoutId();

    // Card config methods - subclasses implement these

    public abstract void bindWorkout(@NonNull StdPeriodDao workout);

    // Card config methods - you probably want to call these

    public int getCardTypeCode() {
        // getItemViewType returns this same code, the id of the card's type.
        return getCardType().getId();
    }

    public int getItemViewType() {
        return getCardTypeCode();
    }

    @NonNull
    public String toString() {
        return "UIItemEditWorkoutCard [" + getCardType() + "]";
    }

    // Inflate layout

    protected void inflateLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);

        ViewGroup.LayoutParams lp = getLayoutParams();

        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        setLayoutParams(lp);
    }
}
