/*
 * Opens a duration picker for one session of the multisport summary when its duration text is
 * tapped. The picker starts at the session's current length, and DurationPickedListener reads the
 * summary and index stored here to apply the new value.
 */
package com.ralrevio.support.ui.workoutedit;

import android.content.Context;
import android.view.View;

import app.log.Log2;

import com.ralrevio.crux.workout.CruxWorkoutPeriodEditor;
import com.ralrevio.support.ui.common.UITimeDurationPickerDialog;

class SessionDurationClickListener implements View.OnClickListener {

    final EditMultiSportCardSummary summary;
    final CruxWorkoutPeriodEditor editor;
    final int sessionIndex;

    SessionDurationClickListener(EditMultiSportCardSummary summary, CruxWorkoutPeriodEditor editor, int sessionIndex) {
        this.summary = summary;
        this.editor = editor;
        this.sessionIndex = sessionIndex;
    }

    @Override
    public void onClick(View view) {
        Context context = summary.getContext();

        if (context == null) {
            Log2.error("UIItemEditMultiSportCardSummary","setupSessionViews onClick no context");
            return;
        }

        // The editor works in seconds and the picker in milliseconds, so 1800 s starts the dialog
        // at 1800000 ms, which DurationPickedListener divides back by 1000.
        int totalTimeMsec = this.editor.getPeriodDurationSec(1, this.sessionIndex) * 1000;

        UITimeDurationPickerDialog dialog = new UITimeDurationPickerDialog(context,
                totalTimeMsec,
                new DurationPickedListener(this));

        dialog.show();
    }
}
