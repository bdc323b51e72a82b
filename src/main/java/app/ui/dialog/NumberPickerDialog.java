/*
 * Shows a modal dialog with an optional title, a NumberPicker limited to a min and max, and an OK
 * button. OK reports the picked value to the listener and then closes the dialog. The show() call
 * is showWithValues with no display strings. If the layout lacks the title, picker or OK view, an
 * error is logged and the dialog is never shown. Closing it any other way does not call the
 * listener.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

public class NumberPickerDialog {

    public static void show(@NonNull Context context,
                            @Nullable @StringRes Integer titleResId,
                            int minValue,
                            int maxValue,
                            int defaultValue,
                            @Nullable ValuePickedListener listener) {
        showWithValues(context, titleResId, minValue, maxValue, defaultValue, null, listener);
    }

    /**
     * When values is given, the picker shows those strings in place of numbers but still reports
     * the int. NumberPicker requires at least max - min + 1 strings. For example, with min 0, max
     * 2 and {"Low","Mid","High"}, choosing "Mid" reports 1.
     */
    public static void showWithValues(@NonNull Context context,
                                      @Nullable @StringRes Integer titleResId,
                                      int minValue,
                                      int maxValue,
                                      int defaultValue,
                                      @Nullable String[] values,
                                      @Nullable ValuePickedListener listener) {

        Dialog dialog = new Dialog(context, R.style.WFDialogTheme);
        // The platform title bar is removed because the layout supplies its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ui_number_picker_dialog);

        TextView title = dialog.findViewById(R.id.ui_npd_title);
        if (title == null) {
            Log2.error(TAG, "showNumberPickerDialog title is null");
            return;
        }

        // With no title id, the title view is hidden instead of left empty.
        if (titleResId != null) {
            title.setText(titleResId);
        } else {
            title.setVisibility(View.GONE);
        }

        final NumberPicker picker = dialog.findViewById(R.id.ui_npd_picker);
        if (picker == null) {
            Log2.error(TAG, "showNumberPickerDialog number picker is null");
            return;
        }

        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);

        // Wrapping is turned off before setValue, so an out-of-range default is clamped rather
        // than wrapped: with min 1 and max 10, a default of 15 shows 10.
        picker.setWrapSelectorWheel(false);
        picker.setValue(defaultValue);

        if (values != null) {
            picker.setDisplayedValues(values);
        }

        TextView ok = dialog.findViewById(R.id.ui_npd_ok);
        if (ok == null) {
            Log2.error(TAG, "showNumberPickerDialog ok button is null");
            return;
        }

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is read only when a listener exists. The dialog is dismissed after the
                // callback either way.
                if (listener != null) {
                    int value = picker.getValue();
                    listener.onValuePicked(value);
                }

                dialog.dismiss();
            }
        });

        dialog.show();

    }

    @NonNull
    private static final String TAG = "UINumberPickerDialog";

    public interface ValuePickedListener {
        void onValuePicked(int value);
    }

}
