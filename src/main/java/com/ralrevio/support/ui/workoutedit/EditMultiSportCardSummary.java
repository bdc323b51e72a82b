/*
 * Card that lists every session of a multisport workout as a row with a title, a subtitle and an
 * hh:mm:ss duration. bindWorkout fills the header and workout type line and then calls
 * rebuildSessionViews, which reads the sessions from the period editor that the SessionListener
 * supplies on each call. Tapping a row's duration opens a picker through
 * SessionDurationClickListener, whose result comes back into shiftSessionBoundary and then
 * rebuildSessionViews. Tapping a row's action button reports that session's index to the listener.
 */
package com.ralrevio.support.ui.workoutedit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import app.log.Log2;
import app.fit.session.StdPeriodDao;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.support.ui.common.MultiworkoutEntryItem;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;

/**
 * Shows Multisport summary for editing
 */
@SuppressLint("ViewConstructor")
public class EditMultiSportCardSummary extends EditWorkoutCard {

    @NonNull
    private static final String TAG = "UIItemEditMultiSportCardSummary";

    /**
     * Host side of the card: it owns the period editor that the card reads and edits, and it is
     * told which session the user picked.
     */
    public interface SessionListener {

        @NonNull
        CruxWorkoutPeriodEditor getPeriodEditor();

        @NonNull
        void onSessionSelected(int sessionIndex);

    }

    @NonNull
    private final SessionListener mListener;

    public EditMultiSportCardSummary(@NonNull Context context, @NonNull SessionListener listener) {
        super(context);

        mListener = listener;
    }

    /**
     * Splits seconds into zero-padded fields, for example 3725 gives 1 h, 2 min and 5 s, shown as
     * "01:02:05". Only values below 10 get padding, so 100 hours or more print with three or more
     * hour digits.
     */
    private String formatDuration(int totalTimeSec) {
        int hours = totalTimeSec / 3600;
        int mins =  (totalTimeSec - hours * 3600) / 60;
        int secs = totalTimeSec - hours * 3600 - mins * 60;
        String hourStr = (hours<10 ? "0" : "") + hours + ":";
        String minStr = (mins<10 ? "0" : "") + mins + ":";
        String secStr = (secs<10 ? "0" : "") + secs;
        return hourStr + minStr + secStr;
    }

    // Sets the session duration by moving its end boundary, or its start boundary for the last session.
    final boolean shiftSessionBoundary(final int sessionIndex, final int shiftSec) {
        CruxWorkoutPeriodEditor editor = mListener.getPeriodEditor();
        // For the last session the new start is its end minus the picked length, for example an
        // end at 3600 with 600 picked gives 3000 for shiftLhsBoundary. Any other session keeps its
        // start, and start plus length becomes the value for shiftRhsBoundary.
        if (sessionIndex == editor.getSessionCount() - 1) {
            int newSessionDuration = editor.getPeriodEndAbsTimeSec(1, sessionIndex) - shiftSec;
            editor.shiftLhsBoundary(1, sessionIndex, newSessionDuration);
        } else {
            int newSessionStartTime = editor.getSessionStartAbsTimeSec(sessionIndex) + shiftSec;
            editor.shiftRhsBoundary(1, sessionIndex, newSessionStartTime);
        }

        // Always true, so DurationPickedListener redraws the rows after every pick.
        return true;
    }


    /**
     * Rebuilds the container's rows from the editor's current sessions. It must run again after
     * any boundary change, because each row shows a duration read once when the row is built.
     */
    final void rebuildSessionViews() {

        Context context = getContext();

        if (context == null) {
            Log2.error(TAG,"setupSessionViews no context");
            return;
        }

        LinearLayout container = (LinearLayout) findViewById(R.id.ew_sc_multi_container);

        // Clearing first keeps rebuilds from stacking a second set of rows under the old ones.
        container.removeAllViews();

        CruxWorkoutPeriodEditor periodEditor = mListener.getPeriodEditor();

        int sessionCount = periodEditor.getSessionCount();
        Log2.verbose(TAG,"setupSessionViews sessionCount", sessionCount);

        // Legs and transitions are counted apart, so the session types run, swim, transition, bike
        // are titled Leg 1, Leg 2, Transition 1 (subtitle T1), Leg 3.
        int legNum = 0;
        int transNum = 0;

        for (int i=0; i < sessionCount; i++) {

            String title;
            String subTitle;

            int cruxWorkoutType = periodEditor.getSessionWorkoutType(i);

            // 63 is the transition workout type
            if (cruxWorkoutType == 63) {
                transNum++;
                String s = context.getString(R.string.workout_type_transition);
                title = s + " " + transNum;
                subTitle = "T" + transNum;
            } else {
                legNum++;
                title = "Leg " + legNum;
                subTitle = CruxWorkoutTypeUtils.getString(context, cruxWorkoutType);
            }

            // Each row shows the session's duration as read from the editor; formatDuration
            // renders it as hh:mm:ss.
            int totalTimeSec = periodEditor.getPeriodDurationSec(1, i);
            String duration_str = formatDuration(totalTimeSec);
            MultiworkoutEntryItem v =  new MultiworkoutEntryItem(context, title, subTitle, duration_str);

            v.setLine3Focusable(false);

            // A per-row copy of the loop index, captured by the two click listeners below.
            final int sessionIndex = i;
                // Tapping the duration text opens the picker for this session, which writes back
                // through shiftSessionBoundary.
                v.getLine3TextView().setOnClickListener(new SessionDurationClickListener(this, periodEditor, sessionIndex));

            v.getActionImageButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getContext();

                    if (context == null) {
                        Log2.error(TAG,"setupSessionViews onClick no context");
                        return;
                    }

                    mListener.onSessionSelected(sessionIndex);
                }
            });

            container.addView(v);
        }
    }

    /**
     * Returns the type of the card.
     */
    @Override
    @NonNull
    public WorkoutCardType getCardType() {
        return WorkoutCardType.SUMMARY_MULTI;
    }

    /**
     * Returns the card layout.
     */
    @Override
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.ui_edit_multisport_card_summary;
    }

    /**
     * Binds the header, the workout type title and the session list.
     *
     * @param periodItem workout whose type is shown
     */
    @Override
    public void bindWorkout(@NonNull StdPeriodDao periodItem) {

        Context context = getContext();

        UIItemHeaderIcon h = (UIItemHeaderIcon)findViewById(R.id.ew_sc_header);
        h.setTitleStyle(102, R.dimen.uii_text_large_26sp);
        h.setIconResource(R.drawable.ic_summary);
        h.setTitleText(R.string.Summary, false);

        UIItemEditLine2 lw = (UIItemEditLine2)findViewById(R.id.ew_sc_workout_title);
        lw.setLine2TopSpacing(false);
        lw.setBottomPadding(0);
        lw.setEditable(false);
        lw.setLine2Text(CruxWorkoutTypeUtils.getString(context, periodItem.getCruxWorkoutType()), false);

        // Runs after the header and title views are set up, and uses the same inflated layout to
        // find the session container.
        rebuildSessionViews();
    }

    @NonNull
    @Override
    public String getTAG() { return TAG; }

}
