package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ralrevio.boltcompanion.R;

/**
 * A simple dialog containing an {@link UITimeDurationPicker}.
 */
public class UITimeDurationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {
    /**
     * Bundle key that keeps the picked duration when the dialog is recreated.
     */
    private static final String KEY_DURATION       = "duration";

    private final @NonNull UITimeDurationPicker durationPicker;
    private final @NonNull OnDurationSetListener listener;

    /**
     * The callback used to indicate the user is done filling in the duration.
     */
    public interface OnDurationSetListener {

        /**
         * @param durationPicker The picker associated with the dialog.
         * @param duration       The duration that was set.
         */
        void onDurationSet(UITimeDurationPicker durationPicker, long duration);
    }

    /**
     * @param context      Parent.
     * @param duration     The initial duration for the dialog.
     * @param listener     How the parent is notified that the duration is set.
     */
    public UITimeDurationPickerDialog(@NonNull Context context, long duration, @NonNull OnDurationSetListener listener) {
        super(context);

        this.listener = listener;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent. The layout's root must be a UITimeDurationPicker or the cast
        // throws.
        durationPicker = (UITimeDurationPicker) inflater.inflate(R.layout.uiitem_time_duration_picker_dialog, null);

        setView(durationPicker);

        // Both buttons report to this dialog's onClick, which tells them apart by the which
        // argument.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);

        durationPicker.setDurationMs(duration);
    }

    /**
     * @return The duration picker associated with this dialog.
     */
    public @NonNull
    UITimeDurationPicker getDurationPicker() {
        return durationPicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_NEGATIVE:
                // cancel() also fires any cancel listener set on the dialog. No duration is
                // reported.
                cancel();
                break;
            case BUTTON_POSITIVE:
                // The listener gets the picker's duration in milliseconds. The standard button
                // handling closes the dialog afterwards.
                listener.onDurationSet(durationPicker, durationPicker.getDurationMs());
                break;
        }
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // The superclass restores first, then the saved duration overrides whatever the picker
        // holds.
        super.onRestoreInstanceState(savedInstanceState);

        long duration = savedInstanceState.getLong(KEY_DURATION);
        durationPicker.setDurationMs(duration);
    }

    @Override
    public @NonNull
    Bundle onSaveInstanceState() {
        Bundle superState = super.onSaveInstanceState();

        long duration = durationPicker.getDurationMs();
        // Stored in the superclass bundle so it comes back in onRestoreInstanceState under the
        // same key.
        superState.putLong(KEY_DURATION, duration);
        return superState;
    }

    /**
     * Sets the current duration.
     * @param duration The duration to set.
     */
    public void setDurationMs(long duration) {
        durationPicker.setDurationMs(duration);
    }

    /** Creates a new dialog to pick a duration.
     * @param context      Parent.
     * @param listener     How the parent is notified that the duration is set.
     * @param duration     The initial duration for the dialog.
     * @param timeUnits    Displayed time units.    */
    public UITimeDurationPickerDialog(@NonNull Context context,
                                      @NonNull OnDurationSetListener listener,
                                      long duration,
                                      int timeUnits) {
        this(context, duration, listener);

        // Time units are applied after the constructor has already set the initial duration.
        durationPicker.setTimeUnits(timeUnits);
    }
}
