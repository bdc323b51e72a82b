/*
 * Receives the duration chosen in the picker that SessionDurationClickListener opens, turns its
 * milliseconds into whole seconds and passes them with the stored session index to the summary
 * card, which moves a session boundary and then redraws its rows.
 */
package com.ralrevio.support.ui.workoutedit;

import com.ralrevio.support.ui.common.UITimeDurationPicker;
import com.ralrevio.support.ui.common.UITimeDurationPickerDialog;

class DurationPickedListener implements UITimeDurationPickerDialog.OnDurationSetListener {

    private final SessionDurationClickListener clickListener;

    DurationPickedListener(SessionDurationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // Converts the picked duration to seconds and applies it to the session.
    @Override
    public void onDurationSet(final UITimeDurationPicker picker, final long timeMsec) {

        // Integer division drops the fraction, so 90500 ms becomes 90 s.
        int totalTime = (int) (timeMsec / 1000);

        boolean mayNeedUpdate = this.clickListener.summary.shiftSessionBoundary(this.clickListener.sessionIndex, totalTime);
        if (mayNeedUpdate) {
            this.clickListener.summary.rebuildSessionViews();
        }
    }
}
