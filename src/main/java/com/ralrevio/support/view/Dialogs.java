/*
 * Builds and shows Android alert dialogs for messages, confirmations, text, number, date, checkbox
 * and list input, and reports the user's choice through small callback types. Titles, messages and
 * button labels arrive as loose Objects and become text through resolveText, which accepts a
 * CharSequence as is, looks up a string resource id, or yields nothing. Message bodies and list
 * entries go through LogFormat instead. Most builders start from createBuilder, place their input
 * view inside createContainer, wire button listeners that read the input only when pressed, and
 * finish in showBuilder or showAndStyle, which create, show and then style the dialog. The many
 * confirm variants fill in defaults and funnel into showFullDialog, so a button appears only when
 * its label resolves to text.
 */
package com.ralrevio.support.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.http.NetResult;
import app.log.Log2;
import app.log.LogFormat;
import app.units.TimeInstant;
import com.ralrevio.boltcompanion.R;

import java.util.Calendar;
import java.util.Collection;

/**
 * Static-only holder: every entry point is a static method and the nested callback classes carry
 * results back to the caller, so no dialog state is kept between calls.
 */
public abstract class Dialogs {

    /**
     * Shows a checklist whose toggles are reported one by one as they happen rather than as a
     * final set, and whose single Done button only closes the dialog.
     */
    public static void showMultiChoiceDialog(@NonNull Context context,
                    int iconResId,
                    @Nullable Object title,
                    @NonNull Object[] items,
                    @NonNull boolean[] initialSelection,
                    @NonNull final MultiChoiceCallback callback) {
        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);

        // Each item is converted with LogFormat rather than resolveText, so list entries may be of
        // types other than text or resource ids.
        CharSequence[] strings = new CharSequence[items.length];
        for (int i = 0; i < items.length; i++) {
            strings[i] = LogFormat.toCharSequence(context, items[i]);
        }

        // The listener forwards the index of the toggled row and its new state; with items
        // {"A","B"}, ticking B calls onChoiceChanged(1, true).
        builder.setMultiChoiceItems(strings, initialSelection, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                callback.onChoiceChanged(which, isChecked);
            }
        });
        // Done is wired as the negative button with no listener, so it only dismisses; every
        // selection change has already reached the callback by then.
        builder.setNegativeButton(R.string.Done, null);
        showBuilder(builder, false, null, null);
    }

    /**
     * Asks for a secret string in a masked field with a show-password checkbox; the callback
     * receives the raw field text on OK and onDismiss2 on every way the dialog closes.
     */
    public static void showPasswordDialog(@NonNull Context context,
                    int iconResId,
                    @Nullable Object title,
                    @Nullable Object message,
                    @Nullable Object typed,
                    @Nullable Object hint,
                    @Nullable Object positiveText,
                    @Nullable Object negativeText,
                    @NonNull final TextInputCallback callback) {

        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);

        final EditText input = createEditText(context, typed, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // The checkbox starts unchecked to match the masked input type set on the field just
        // above.
        CheckBox checkBoxShowPassword = createCheckBox(context, context.getString(R.string.display_dlg_show_password), Boolean.FALSE);

        // Toggling swaps the field between the visible-password and password variations of text
        // input, which makes the typed characters readable or masked.
        checkBoxShowPassword.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The selection is captured before the input type changes and restored afterwards,
                // so the cursor or highlighted range stays where the user left it.
                int start = input.getSelectionStart();
                int end = input.getSelectionEnd();
                if (isChecked) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                input.setSelection(start, end);
            }
        });

        // Vertical order in the dialog is message text, then the password field, then the
        // checkbox, as createContainer adds views in argument order.
        builder.setView(createContainer(context, message, input, checkBoxShowPassword));

        // Missing labels fall back to the shared OK and Cancel string resources; resolveText then
        // turns those ids into text for the buttons.
        if (positiveText == null) {
            positiveText = R.string.display_cfg_ok;
        }

        if (negativeText == null) {
            negativeText = R.string.display_cfg_cancel;
        }

        // Cancel has no listener of its own and only dismisses, so the dismiss listener below is
        // the single signal that the user backed out.
        builder.setNegativeButton(resolveText(context, negativeText), null);
        // The field text is read at click time, so whatever is typed, including an empty string,
        // is passed to onSubmit.
        builder.setPositiveButton(resolveText(context, positiveText), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSubmit(input.getText().toString());
            }
        });

        // Fires after OK, Cancel or a back-press alike, so onDismiss2 also follows onSubmit when
        // OK was pressed.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss2();
            }
        });

        // Passing true asks for the soft keyboard to be visible as soon as the dialog is shown.
        showBuilder(builder, true, null, null);
    }

    /**
     * Configures a UserRequestPermissionDialog with an icon, tint, title, message and up to three
     * buttons, then tints the positive and negative buttons of the dialog its create call returns.
     */
    public static void showStyledDialog(@NonNull Context context,
                                                 int icon,
                                                 @ColorRes int iconColor,
                                                 @Nullable Object title,
                                                 @Nullable Object message,
                                                 @ColorRes int messageColor,
                                                 @Nullable Object neutralButtonText,
                                                 @Nullable @ColorInt Integer positiveButtonColor,
                                                 @Nullable Object negativeButtonText,
                                                 @Nullable Object positiveButtonText,
                                                 @Nullable @ColorInt Integer negativeButtonColor,
                                                 @Nullable UserRequestPermissionDialog.DialogListener listener) {

        // Labels are resolved once up front; a null or 0 label gives null, and the matching button
        // is then left off the builder.
        final CharSequence cseqNeutral =  resolveText(context, neutralButtonText);
        final CharSequence cseqNegative = resolveText(context, negativeButtonText);
        final CharSequence cseqPositive = resolveText(context, positiveButtonText);

        final UserRequestPermissionDialog.Builder builder = new UserRequestPermissionDialog.Builder();

        final CharSequence cseqTitle = resolveText(context, title);
        // The title is set only when it resolves to text, so a null or 0 title leaves the
        // builder's own default.
        if (cseqTitle != null) {
            builder.setTitle(cseqTitle);
        }
        builder.setIcon(icon);
        builder.setIconTint(iconColor);
        builder.setMessageColor(messageColor);

        // Unlike the title, the message goes through LogFormat, so it may be any type LogFormat
        // handles.
        if (message != null)   {
            builder.setMessage(LogFormat.toCharSequence(context, message));
        }

        if (cseqPositive != null) builder.setPositiveButton(cseqPositive);
        if (cseqNegative != null) builder.setNegativeButton(cseqNegative);
        if (cseqNeutral != null) builder.setNeutralButton(cseqNeutral);
        builder.setListener(listener);

        // Creation and recoloring share one try block: any exception is printed and swallowed, so
        // callers get no error signal.
        try {
            AlertDialog dialog = builder.create(context);
            // Button colors are ColorInt values applied directly as text colors, not resource ids;
            // a null color or a missing button leaves that button untouched.
            if (positiveButtonColor != null) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(positiveButtonColor);
                }
            }
            if (negativeButtonColor != null) {
                Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setTextColor(negativeButtonColor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shorthand for showStyledDialog with no negative button and no button text colors; only
     * neutral and positive labels are passed through.
     */
    public static void showSimpleStyledDialog(@NonNull Context context,
                                    int icon,
                                    @ColorRes int iconColor,
                                    @Nullable Object title,
                                    @Nullable Object message,
                                    @ColorRes int messageColor,
                                    @Nullable Object neutralButtonText,
                                    @Nullable Object positiveButtonText,
                                    @Nullable UserRequestPermissionDialog.DialogListener listener) {
        Dialogs.showStyledDialog(context,
                icon,
                iconColor,
                title,
                message,
                messageColor,
                neutralButtonText,
                null,
                null,
                positiveButtonText,
                null,
                listener);
    }


    /**
     * Callback for showNumberPicker: formatValue controls the label of each picker row, onSelect
     * receives the value chosen on OK, and onDismiss5 runs whenever the dialog closes.
     */
    public static abstract class NumberPickerCallback {
        /**
         * Default label is the plain decimal form of the value; override it to show units or
         * names, for example returning value + " min".
         */
        protected @NonNull String formatValue(int value) {
            return value + "";
        }

        protected abstract void onSelect(int value);

        protected void onDismiss5() {}
    }

    /**
     * Shows a NumberPicker limited to min..max, with each row labeled through
     * callback.formatValue, and reports the value showing when OK is pressed.
     */
    public static void showNumberPicker(@NonNull Context context,
                                        int iconResId,
                                        @Nullable Object title,
                                        @Nullable Object message,
                                        int start,
                                        int min, int max,
                                        @NonNull final NumberPickerCallback callback) {
        // An inverted range is rejected before any view is built; min equal to max is allowed and
        // gives a single row.
        if (min > max) {
            throw new IllegalArgumentException("min=" + min + " max=" + max);
        }

        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);

        final NumberPicker picker = new NumberPicker(context);

        // The range is set before the displayed values so the label array below matches it slot
        // for slot.
        picker.setMinValue(min);
        picker.setMaxValue(max);

        // Slot i - min holds the label for value i; with min=5 and max=8 the array has 4 entries,
        // and slot 2 holds formatValue(7).
        String[] displayedValues = new String[(max - min) + 1];
        for (int i = min; i <= max; i++) {
            displayedValues[i - min] = callback.formatValue(i);
        }

        picker.setDisplayedValues(displayedValues);
        // Wrap is turned off so scrolling stops at min and max instead of cycling from max back to
        // min.
        picker.setValue(start);
        picker.setWrapSelectorWheel(false);

        builder.setView(createContainer(context, message, picker));

        String cancel = context.getString(R.string.display_cfg_cancel);
        String ok = context.getString(R.string.display_cfg_ok);

        builder.setNegativeButton(cancel, null);
        // picker.getValue() returns the numeric value, not the displayed label, so onSelect gets
        // the int even when formatValue shows text.
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSelect(picker.getValue());
            }
        });

        // Runs after OK, Cancel or a back-press, so onDismiss5 also follows onSelect.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss5();
            }
        });

        // Shown with a direct create and show instead of showBuilder, so no exception is caught
        // here and the dialog keeps the builder's default cancel behavior.
        builder.create().show();
    }

    /**
     * Callback for the text dialogs: onSubmit gets the field text on OK, onCancel runs only from
     * an explicit Cancel press in showTextInputWithType, and onDismiss2 runs on every close.
     */
    public static abstract class TextInputCallback {

        protected abstract void onSubmit(@NonNull String value);

        protected void onDismiss2() {}

        protected void onCancel() {}
    }

    /**
     * Shows a one-line text field with the given input type and wires OK, Cancel and dismissal to
     * the callback.
     */
    public static void showTextInputWithType(@NonNull Context context,
                                             int iconResId,
                                             @Nullable Object title,
                                             @Nullable Object message,
                                             @Nullable Object text,
                                             @Nullable Object hint,
                                             int inputType,
                                             @NonNull final TextInputCallback callback) {
        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);

        // An inputType of 0 or below keeps the EditText's default type, because createEditText
        // applies only positive values.
        final EditText input = createEditText(context, text, hint, inputType);

        builder.setView(createContainer(context, message, input));

        String cancel = context.getString(R.string.display_cfg_cancel);
        String ok = context.getString(R.string.display_cfg_ok);

        // Cancel calls onCancel and then dismisses, and the dismissal in turn triggers onDismiss2,
        // so a Cancel press yields onCancel followed by onDismiss2.
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(@NonNull DialogInterface dialog, int which) {
                callback.onCancel();
                dialog.dismiss();
            }
        });
        // The text is read when OK is pressed and passed as-is, which may be an empty string.
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onSubmit(input.getText().toString());
            }
        });

        // A back-press or outside touch reaches only this listener, so onCancel does not run in
        // that case but onDismiss2 does.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                callback.onDismiss2();
            }
        });

        // Focus is requested once the dialog is shown; createEditText also schedules a delayed
        // select-all and focus for the same field.
        showBuilder(builder, true, null, null);
        input.requestFocus();
    }

    /**
     * Same as showTextInputWithType with input type 0, which keeps the EditText default input
     * type.
     */
    public static void showTextInput(@NonNull Context context,
                                     int iconResId,
                                     @Nullable Object title,
                                     @Nullable Object message,
                                     @Nullable Object text,
                                     @Nullable Object hint,
                                     @NonNull final TextInputCallback callback) {
        showTextInputWithType(context, iconResId, title, message, text, hint, 0, callback);
    }

    /**
     * Plain information dialog with a single OK button that only closes it; nothing is reported
     * back to the caller.
     */
    public static void showMessage(@NonNull Context context,
                                   int iconResId,
                                   @Nullable Object title,
                                   @Nullable Object message) {
        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);
        if (message != null) {
            builder.setMessage(LogFormat.toCharSequence(context, message));
        }
        // OK is placed in the negative slot with no listener, so pressing it simply dismisses.
        builder.setNegativeButton(R.string.display_cfg_ok, null);
        showBuilder(builder, false, null, null);
    }

    /**
     * Shows the dialog as cancelable with no message size or positive color; returns whatever
     * showAndStyle returns.
     */
    private static boolean showBuilder(@NonNull AlertDialog.Builder builder,
                               boolean showKeyboard,
                               @Nullable @ColorInt Integer negativeButtonColor,
                               @Nullable Integer titleTextSize) {
        return showAndStyle(builder, showKeyboard, true, negativeButtonColor, titleTextSize, null, null);
    }
    /**
     * Creates and shows the dialog, then applies optional button colors, keyboard mode and text
     * sizes. Returns true if all of this ran, or false after printing any exception thrown along
     * the way.
     */
    private static boolean showAndStyle(@NonNull AlertDialog.Builder builder,
                                       boolean showKeyboard,
                                       boolean cancelable,
                                       @Nullable @ColorInt Integer negativeButtonColor,
                                       @Nullable Integer titleTextSize,
                                       @Nullable Integer messageTextSize,
                                       @Nullable @ColorInt Integer positiveButtonColor) {

        try {
            // show() must come before the styling below, since AlertDialog only creates its
            // buttons and title and message views once it is shown, and getButton and findViewById
            // return null before then.
            final AlertDialog dialog = builder.create();
            dialog.setCancelable(cancelable);
            dialog.show();

            // Color values are ColorInts used directly as text colors; a null value skips that
            // button and a missing button is ignored.
            if (positiveButtonColor != null) {
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(positiveButtonColor);
                }

            }
            if (negativeButtonColor != null) {
                Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (button != null) {
                    button.setTextColor(negativeButtonColor);
                }
            }

            // SOFT_INPUT_STATE_VISIBLE asks the window to open the soft keyboard when it gains
            // focus, which the text input dialogs rely on.
            if (showKeyboard) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }

            // TextView.setTextSize(float) treats the value as scaled pixels; null, zero or
            // negative sizes leave the theme's size.
            if (titleTextSize != null && titleTextSize > 0) {
                TextView titleText = (TextView) dialog.findViewById(android.R.id.title);
                if (titleText != null) {
                    titleText.setTextSize(titleTextSize);
                }
            }

            if (messageTextSize != null && messageTextSize > 0) {
                // Looks up the framework message view, which exists only when a message was set,
                // hence the null check.
                TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
                if (messageText != null) {
                    messageText.setTextSize(messageTextSize);
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Turns a loose label into text: null stays null, a CharSequence is returned unchanged, an
     * Integer is a string resource id with 0 meaning no text, and any other type is reported
     * through Log2 and yields null.
     */
    private static @Nullable CharSequence resolveText(@NonNull Context context, @Nullable Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof CharSequence) {
            return (CharSequence) o;
        } else if (o instanceof Integer) {
            int resId = (Integer) o;
            // Resource id 0 is the "no label" marker; the button and title setters in this class
            // omit the element when this returns null.
            if (resId == 0) {
                return null;
            } else {
                // A nonzero id is looked up in the context's resources, for example the id for the
                // shared OK label yields that localized string.
                return context.getString(resId);
            }
        } else {
            // An unsupported type, such as a Long, is reported with its value and class name and
            // treated as no text, rather than failing the dialog.
            final String simpleName = o.getClass().getSimpleName();
            Log2.reportAssertion("Invalid type " + o + " " + simpleName);
            return null;
        }
    }

    /**
     * Single-button notice: the OK label fills the negative slot of showConfirmDialog and there is
     * no callback.
     */
    public static void showOkDialog(@NonNull Context context,
                                    int iconResId,
                                    @Nullable Object title,
                                    @Nullable Object message) {
        showConfirmDialog(context, iconResId, title,
                          message,
                null,
                R.string.display_cfg_ok, null);
    }

    /**
     * Like showOkDialog but with a callback; because OK occupies the negative slot, pressing it
     * calls onNegative and not onPositive, followed by onDismiss3.
     */
    public static void showOkDialogWithCallback(@NonNull Context context,
                                                int iconResId,
                                                @Nullable Object title,
                                                @Nullable Object message,
                                                @Nullable ButtonCallback callback) {
        showConfirmDialog(context, iconResId, title,
                message,
                null,
                R.string.display_cfg_ok, callback);
    }

    /**
     * Single-button notice with a caller-chosen label, which again occupies the negative slot.
     */
    public static void showOkDialogWithTitle(@NonNull Context context,
                                             int iconResId,
                                             @Nullable Object title,
                                             @Nullable Object message,
                                             @Nullable Object okText) {
        showConfirmDialog(context, iconResId, title, message, null, okText, null);
    }

    /**
     * Turns a network result code into a fixed error message shown in an OK dialog with no icon
     * and a fixed title.
     */
    public static void showCloudError(@NonNull Context context, @NonNull NetResult result) {
        String errorString = null;

        int code = result.getCode();
        switch (code) {
        case 1:
            errorString = "You must be logged into Acme Sync to use this feature";
            break;
        case 2:
            errorString = "There was an unexpected URL error";
            break;
        case 3:
            errorString = "There was an unexpected protocol error";
            break;
        case 4:
            errorString = "There was an unexpected comms error";
            break;
        case 5:
            errorString = "The server rejected the request";
            break;
        case 6:
            errorString = "There was an unexpected formatting error";
            break;
        case 7:
            errorString = "Communication error. Please check network settings and try again";
            break;
        }

        // Codes outside 1 to 7, which includes any success code, leave errorString null, so
        // nothing is shown.
        if (errorString == null) {
            return;
        }

        showOkDialog(context, 0, "Acme Sync", errorString);
    }

    /**
     * Builds a checkbox whose label goes through resolveText, omitted when null or 0, and whose
     * initial state treats a null Boolean as unchecked.
     */
    private static @NonNull CheckBox createCheckBox(@NonNull Context context,
                                               @Nullable Object text,
                                               @Nullable Boolean checked) {
        CheckBox cb = new CheckBox(context);

        CharSequence formatted = resolveText(context, text);
        if (formatted != null) {
            cb.setText(formatted);
        }

        cb.setChecked((checked == null) ? false : checked.booleanValue());

        return cb;
    }

    /**
     * Creates the field, fills its text and hint through resolveText, applies the input type only
     * when it is positive, and schedules focus and select-all.
     */
    private static @NonNull EditText createEditText(@NonNull Context context, @Nullable Object text, @Nullable Object hint, int inputType) {
        final EditText editText = new EditText(context);
        
        CharSequence formatted = resolveText(context, text);
        if (formatted != null) {
            editText.setText(formatted);
        }

        formatted = resolveText(context, hint);
        if (formatted != null) {
            editText.setHint(formatted);
        }

        // Zero and negative values are treated as "not given", so the EditText keeps its default
        // input type.
        if (inputType > 0) {
            editText.setInputType(inputType);
        }

        // Select all the text & give the edit text focus
        new Handler().postDelayed(new Runnable() {
            // Runs 100 ms later, on the Looper of the calling thread, after the dialog has had
            // time to attach the field to its window; selecting everything lets the user type over
            // the preset text, and any exception is swallowed.
            @Override
            public void run() {
                try {
                    editText.selectAll();
                    editText.requestFocus();
                } catch (Exception e) {
                    // ignore
                }
            }
        }, 100);

        return editText;
    }

    /**
     * Returns a vertical layout padded on all sides holding an optional message TextView followed
     * by each subview at full width.
     */
    public static LinearLayout createContainer(@NonNull Context context, @Nullable Object message, @NonNull View... subviews) {
        CharSequence formatted = resolveText(context, message);

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // The padding is 20 density-independent pixels converted to raw pixels; on a density of
        // 2.0 that is 40 px per side.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);

        // The message view is added only when the message resolves to text, so a null or 0 message
        // leaves just the subviews.
        if (formatted != null) {
            container.addView(createTextView(context, formatted));
        }

        for (View subview : subviews) {
            container.addView(subview);
            // Layout params are set after adding so each subview fills the container width and
            // keeps its natural height.
            subview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        return container;
    }

    /**
     * Makes a TextView from a loose label with the framework's medium text appearance; a null or 0
     * label leaves it empty.
     */
    public static @NonNull TextView createTextView(@NonNull Context context, @Nullable Object text) {
        CharSequence formatted = resolveText(context, text);
        TextView tv = new TextView(context);
        if (formatted != null) {
            tv.setText(formatted);
        }
        tv.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        return tv;
    }

    /**
     * Starts an AlertDialog.Builder, setting the icon only for a positive resource id and the
     * title only when it resolves to text.
     */
    public static @NonNull AlertDialog.Builder createBuilder(@NonNull Context context,
                                            int iconResId,
                                            @Nullable Object title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (iconResId > 0) {
            builder.setIcon(iconResId);
        }

        CharSequence formatted = resolveText(context, title);
        if (formatted != null) {
            builder.setTitle(formatted);
        }

        return builder;
    }


    /**
     * The most general confirm dialog: an optional title and text sizes, a primary message with an
     * optional second paragraph, up to three buttons each reported to ButtonCallback, optional
     * button colors, and a choice of cancelable.
     */
    public static void showFullDialog(@NonNull Context context,
                                      int iconResId,
                                      @Nullable Object title,
                                      @Nullable Integer titleTextSize,
                                      @Nullable Object messagePrimary,
                                      @Nullable Object messageSecondary,
                                      @Nullable Integer messageTextSize,
                                      @Nullable Object positiveButtonText,
                                      @Nullable @ColorInt Integer positiveButtonColor,
                                      @Nullable Object neutralButtonText,
                                      @Nullable Object negativeButtonText,
                                      @Nullable @ColorInt Integer negativeButtonColor,
                                           boolean cancelable,
                                           @Nullable final ButtonCallback callback) {
        // Each label is resolved up front; a null or 0 label means that button is not added at
        // all.
        final CharSequence cseqPositive = resolveText(context, positiveButtonText);
        final CharSequence cseqNeutral =  resolveText(context, neutralButtonText);
        final CharSequence cseqNegative = resolveText(context, negativeButtonText);

        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);
        // The secondary message is added only when a primary one exists, separated by a blank
        // line; a secondary message alone is not shown.
        if (messagePrimary != null) {
            CharSequence cseq = LogFormat.toCharSequence(context, messagePrimary);
            if (messageSecondary != null) {
                cseq = cseq + "\n\n" + LogFormat.toCharSequence(context, messageSecondary);
            }
            builder.setMessage(cseq);
        }
        if (cseqNegative != null) {
            // Each button forwards to its matching callback method; a null callback leaves the
            // buttons to only dismiss.
            builder.setNegativeButton(cseqNegative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) callback.onNegative();
                }
            });
        }
        if (cseqNeutral != null) {
            builder.setNeutralButton(cseqNeutral, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) callback.onNeutral();
                }
            });
        }
        if (cseqPositive != null) {
            builder.setPositiveButton(cseqPositive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) callback.onPositive();
                }
            });
        }
        // onDismiss3 follows every close, including after a button callback has already run.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) callback.onDismiss3();
            }
        });

        // The keyboard is never requested here since this dialog has no input field.
        showAndStyle(builder,
                false,
                cancelable,
                negativeButtonColor,
                titleTextSize,
                messageTextSize,
                positiveButtonColor);
    }

    /**
     * Two-button confirm using the shared OK and Cancel labels, which call onPositive and
     * onNegative.
     */
    public static void showOkCancelDialog(@NonNull Context context,
                                          int iconResId,
                                          @Nullable Object title,
                                          @Nullable Object message,
                                          @Nullable ButtonCallback callback) {
        showConfirmDialog(context, iconResId, title,
                message,
                R.string.display_cfg_ok,
                R.string.display_cfg_cancel,
                callback);
    }

    /**
     * Positive and negative buttons with optional text colors and no neutral button, shown as
     * cancelable.
     */
    public static void showDialogWithButtonColors(@NonNull Context context,
                                                  int iconResId,
                                                  @Nullable Object title,
                                                  @Nullable Object message,
                                                  @Nullable Object positiveButtonText,
                                                  @Nullable @ColorInt Integer positiveButtonColor,
                                                  @Nullable Object negativeButtonText,
                                                  @Nullable @ColorInt Integer negativeButtonColor,
                                                  @Nullable final ButtonCallback callback) {
        showCancelableDialog(context,
                iconResId,
                title,
                message,
                positiveButtonText,
                positiveButtonColor,
                null,
                negativeButtonText,
                negativeButtonColor,
                callback);
    }
    /**
     * showFullDialog with no title or message size, no secondary message, and cancelable fixed to
     * true.
     */
    public static void showCancelableDialog(@NonNull Context context,
                                          int iconResId,
                                          @Nullable Object title,
                                          @Nullable Object message,
                                          @Nullable Object positiveButtonText,
                                          @Nullable @ColorInt Integer positiveButtonColor,
                                          @Nullable Object neutralButtonText,
                                          @Nullable Object negativeButtonText,
                                          @Nullable @ColorInt Integer negativeButtonColor,
                                          @Nullable final ButtonCallback callback) {
        showFullDialog(context,
                iconResId,
                title,
                null,
                message,
                null,
                null,
                positiveButtonText,
                positiveButtonColor,
                neutralButtonText,
                negativeButtonText,
                negativeButtonColor,
                true,
                callback);
    }

    /**
     * Confirm dialog without button colors or a neutral button; a null label drops that button.
     */
    public static void showConfirmDialog(@NonNull Context context,
                                         int iconResId,
                                         @Nullable Object title,
                                         @Nullable Object message,
                                         @Nullable Object positiveButtonText,
                                         @Nullable Object negativeButtonText,
                                         @Nullable final ButtonCallback callback) {
        showCancelableDialog(context, iconResId, title, message,
                positiveButtonText,
                null,
                null,
                negativeButtonText,
                null,
                callback);
    }

    /**
     * Like showConfirmDialog but with a neutral button reported through onNeutral.
     */
    public static void showDialogWithNeutral(@NonNull Context context,
                                         int iconResId,
                                         @Nullable Object title,
                                         @Nullable Object message,
                                         @Nullable Object positiveButtonText,
                                         @Nullable Object neutralButtonText,
                                         @Nullable Object negativeButtonText,
                                         @Nullable final ButtonCallback callback) {
        showCancelableDialog(context, iconResId, title, message,
                positiveButtonText,
                null,
                neutralButtonText,
                negativeButtonText,
                null,
                callback);
    }

    /**
     * OK and Cancel confirm where the caller decides whether back-press and outside touches may
     * close the dialog.
     */
    public static void showConfirmDialogCancelable(@NonNull Context context,
            int iconResId,
            @Nullable Object title,
            @Nullable Object message,
            boolean cancelable,
            @Nullable final ButtonCallback callback) {
        showFullDialog(context, iconResId, title,
                null, message, null, null,
                R.string.display_cfg_ok, null,
                null,
                R.string.display_cfg_cancel,
                null,
                cancelable,
                callback);
    }

    public static boolean isValidEmail(@NonNull String string) {
        if (TextUtils.isEmpty(string)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(string.trim()).matches();
        }
    }

    /**
     * Only onPositive must be implemented; the other methods default to doing nothing, and
     * onDismiss3 runs after any close.
     */
    public static abstract class ButtonCallback {
        protected abstract void onPositive();

        protected void onNegative() {}

        protected void onNeutral() {}

        protected void onDismiss3() {}
    }
    

    /**
     * Shows one checkbox under the message; OK reports its state and Cancel reports nothing.
     */
    public static void showCheckboxDialog(@NonNull Context context,
                                          int iconResId,
                                          @Nullable Object title,
                                          @Nullable Object message,
                                          boolean checked,
                                          @NonNull final BooleanCallback callback) {
        
        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);

        final CheckBox checkBox = new CheckBox(context);
        checkBox.setChecked(checked);
        checkBox.requestFocus();
        
        builder.setView(createContainer(context, message, checkBox));

        String cancel = context.getString(R.string.display_cfg_cancel);
        String ok = context.getString(R.string.display_cfg_ok);
        
        builder.setNegativeButton(cancel, null);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The state is read when OK is pressed, so toggling and then cancelling sends no
                // update.
                callback.onChecked(checkBox.isChecked());
            }
        });

        showBuilder(builder,true, null, null);
    }

    /**
     * Receives the chosen calendar day as a TimeInstant.
     */
    public interface DateCallback {
        void onDateSelected(@NonNull TimeInstant date);
    }

    /**
     * Passes only the context, time and callback on; the icon, maxDate, title and message
     * arguments have no effect on the dialog.
     */
    @Deprecated
    public static void showDatePickerDeprecated(@NonNull Context context,
                                     int iconResId,
                                     boolean maxDate,
                                     @Nullable Object title,
                                     @Nullable Object message,
                                     @Nullable TimeInstant time,
                                     @NonNull final DateCallback callback) {
        showDatePickerDialog(context, time, callback);
    }

    /**
     * Opens the platform date picker set to the given time's date, or today when time is null, and
     * reports the chosen day on confirm.
     */
    public static void showDatePickerDialog(@NonNull Context context,
                                     @Nullable TimeInstant time,
                                     @NonNull final DateCallback callback) {
        try {
            Calendar calendar;
            if (time != null) {
                calendar = time.calendar();
            } else {
                calendar = Calendar.getInstance();
            }
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based and DatePickerDialog uses the same convention, so the
            // value passes through unchanged.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(context,  new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // The new Calendar starts at the current moment and set(year, month,
                            // day) changes only the date, so the time of day in the result is the
                            // time the date was confirmed.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(year, month, day);
                            callback.onDateSelected(TimeInstant.fromCalendar(calendar));
                        }
                    }, year, month, day);
            datePickerDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the parsed number from showDecimalInput.
     */
    public interface DoubleCallback {
        void onDoubleEntered(double entered);
    }

    /**
     * Numeric text field allowing a decimal point, prefilled from value, whose text is parsed with
     * Double.parseDouble on OK.
     */
    public static void showDecimalInput(@NonNull Context context, 
                                        int iconResId,
                                        @Nullable Object title, 
                                        @Nullable Object message, 
                                        @Nullable Double value,
                                        @Nullable Object hint, 
                                        @NonNull final DoubleCallback callback) {
        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);

        // A null value leaves the field empty; 2.5 is prefilled as "2.5".
        final EditText input = createEditText(context, value != null ? value.toString() : null, hint,
                                              InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        
        builder.setView(createContainer(context, message, input));

        String cancel = context.getString(R.string.display_cfg_cancel);
        String ok = context.getString(R.string.display_cfg_ok);
        
        builder.setNegativeButton(cancel, null);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Text that does not parse, such as an empty field, is printed and the callback is
                // not called, so the dialog closes with no result.
                try {
                    double enteredValue = Double.parseDouble(input.getText().toString());
                    callback.onDoubleEntered(enteredValue);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        
        showBuilder(builder,true, null, null);
    }

    /**
     * Receives the parsed number from showIntegerInput.
     */
    public interface IntegerCallback {
        void onIntegerEntered(int entered);
    }

    /**
     * Centered numeric text field prefilled from value, whose text is parsed with Integer.parseInt
     * on OK.
     */
    public static void showIntegerInput(@NonNull Context context,
                                        int iconResId,
                                        @Nullable Object title,
                                        @Nullable Object message,
                                        @Nullable Integer value,
                                        @Nullable Object hint,
                                        @NonNull final IntegerCallback callback) {

        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);
        // TYPE_CLASS_NUMBER alone has no signed flag, so the keyboard offers digits only.
        final EditText input = createEditText(context, value != null ? value.toString() : null, hint,
                                              InputType.TYPE_CLASS_NUMBER);

        // Both text alignment and gravity are set so the digits stay centered however the text
        // direction is resolved.
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        input.setGravity(Gravity.CENTER);

        builder.setView(createContainer(context, message, input));

        String cancel = context.getString(R.string.display_cfg_cancel);
        String ok = context.getString(R.string.display_cfg_ok);

        builder.setNegativeButton(cancel, null);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any parse failure, such as an empty field or "3000000000" exceeding int range,
                // is swallowed and the callback is not called.
                try {
                    String text = input.getText().toString();
                    int enteredValue = Integer.parseInt(text);
                    callback.onIntegerEntered(enteredValue);
                } catch (Exception e) {
                    // ignore
                }
            }
        });

        showBuilder(builder, true, null, null);
        // Focus is requested once shown, in addition to the delayed focus scheduled in
        // createEditText.
        input.requestFocus();
    }

    /**
     * One list row for showAdapterListDialog: an icon given either as a drawable resource or as a
     * bitmap, a loose title and an optional tag the caller can use to identify the row.
     */
    public static class DialogItem {

        /**
         * Null when the row was built from a resource id.
         */
        private final Bitmap bitmap;

        @DrawableRes
        private final int iconResId;

        /**
         * Resolved at display time through resolveTitle, so it may be a CharSequence or a string
         * resource id.
         */
        private final Object title;

        private final Object tag;

        public DialogItem(@DrawableRes int iconResId, Object title) {
            this.iconResId=iconResId;
            this.bitmap=null;
            this.title = title;
            this.tag=null;
        }

        public DialogItem(@DrawableRes int iconResId, Object title, Object tag) {
            this.iconResId=iconResId;
            this.bitmap=null;
            this.title = title;
            this.tag=tag;
        }

        public DialogItem(Bitmap bitmap, Object title) {
            this.iconResId=0;
            this.bitmap=bitmap;
            this.title = title;
            this.tag=null;
        }

        public DialogItem(Bitmap bitmap, Object title, Object tag) {
            this.iconResId=0;
            this.bitmap=bitmap;
            this.title = title;
            this.tag=tag;
        }

        public @Nullable Bitmap getBitmap() {
            return bitmap;
        }

        public int getIconResId() {
            return iconResId;
        }

        public @Nullable Object getTag() {
            return tag;
        }

        /**
         * Delegates to resolveText, so a null or 0 title gives null.
         */
        public @Nullable CharSequence resolveTitle(@NonNull Context context) {
            return resolveText(context, title);
        }

        /**
         * Equality compares the class exactly, then iconResId, tag and title with null-aware
         * checks; the bitmap is not part of the comparison.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!DialogItem.class.equals(obj.getClass()))
                return false;
            DialogItem other = (DialogItem) obj;
            if (iconResId != other.iconResId)
                return false;
            if (tag == null) {
                if (other.tag != null)
                    return false;
            } else if (!tag.equals(other.tag))
                return false;
            if (title == null) {
                if (other.title != null)
                    return false;
            } else if (!title.equals(other.title))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + iconResId;
            result = prime * result + ((tag == null) ? 0 : tag.hashCode());
            result = prime * result + ((title == null) ? 0 : title.hashCode());
            return result;
        }
        
    }
    
    /**
     * Receives the zero-based index of the picked row.
     */
    public interface ChoiceCallback {
        void onItemSelected(int position);
    }
    
    /**
     * Copies the collection into an array in its iteration order and shows it with
     * showAdapterListDialog, so reported positions follow that order.
     */
    public static void showListDialog(@NonNull Context context, 
                                      @DrawableRes int iconResId,
                                      @Nullable Object title, 
                                      @NonNull Collection<DialogItem> items, 
                                      @NonNull ChoiceCallback callback) {
        showAdapterListDialog(context, iconResId, title, items.toArray(new DialogItem[items.size()]), callback);
    }

    /**
     * Shows DialogItems as a list with optional icons; tapping a row reports its index and closes
     * the dialog.
     */
    public static void showAdapterListDialog(@NonNull final Context context,
                                      @DrawableRes int iconResId,
                                      @Nullable Object title,
                                      @NonNull DialogItem[] items,
                                      @NonNull final ChoiceCallback callback) {
        
        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);

        builder.setAdapter(new ArrayAdapter<Dialogs.DialogItem>(context, android.R.layout.simple_list_item_1, items) {
            
            @Override
            public @NonNull View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The superclass inflates or reuses the row view, and its default text from
                // toString is replaced below with the resolved title.
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                DialogItem dialogItem = getItem(position);

                tv.setText(dialogItem.resolveTitle(context));

                final int iconResId = dialogItem.getIconResId();
                final Bitmap bitmap = dialogItem.getBitmap();

                // A resource icon takes precedence over a bitmap, with 20 raw pixels of padding
                // between icon and text.
                if (iconResId > 0) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                    tv.setCompoundDrawablePadding(20);
                } else if (bitmap!=null) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(context.getResources(), bitmap), null, null, null);
                    tv.setCompoundDrawablePadding(20);
                } else {
                    // Reused row views can still carry a previous row's icon, so both overloads
                    // clear all compound drawables for rows without one.
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                
                return v;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback runs before dismissal, so it sees the dialog still open.
                callback.onItemSelected(which);
                dialog.dismiss();
            }
        });

        // Cancel only closes the list and reports nothing.
        builder.setNegativeButton(R.string.display_cfg_cancel, null);

        showBuilder(builder, false, null, null);
    }

    /**
     * Simple text list built from LogFormat conversions of the items; tapping a row reports its
     * index and closes the dialog.
     */
    public static void showItemsDialog(@NonNull Context context,
                                       int iconResId,
                                       @Nullable Object title,
                                       @NonNull Object[] items,
                                       @NonNull final ChoiceCallback callback) {
        final AlertDialog.Builder builder = createBuilder(context, iconResId, title);
        CharSequence[] strings = new CharSequence[items.length];
        for (int i = 0; i < items.length; i++) {
            strings[i] = LogFormat.toCharSequence(context, items[i]);
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onItemSelected(which);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.display_cfg_cancel, null);
        
        showBuilder(builder, false, null, null);
    }

    /**
     * Receives the checkbox state from showCheckboxDialog.
     */
    public interface BooleanCallback {
        void onChecked(boolean isChecked);
    }
    /**
     * Receives each toggle from showMultiChoiceDialog as it happens.
     */
    public interface MultiChoiceCallback {
        void onChoiceChanged(int which, boolean isChecked);
    }
}
