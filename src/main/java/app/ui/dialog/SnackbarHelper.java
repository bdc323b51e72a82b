/*
 * Shows a short Snackbar attached to parentView and styles its views with the app fonts from
 * FontStyles. The message uses the regular font at 16 sp, up to three lines. The action uses the
 * semibold font at 16 sp in the brand color. An action and its click handler are added only when
 * actionString is non-null.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.TypefaceCompat;

import com.ralrevio.boltcompanion.R;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {

    public interface SnackbarActionListener {
        void onAction();
    }

    /**
     * The suppression covers TypefaceCompat.createFromResourcesFontFile, which the AndroidX
     * library marks as restricted.
     */
    @SuppressLint("RestrictedApi")
    public static void show(@NonNull Context context,
                            @NonNull View parentView,
                            @NonNull String message,
                            @Nullable String actionString,
                            @Nullable SnackbarActionListener listener) {

        Snackbar snackbar = Snackbar.make(
                parentView,
                message,
                Snackbar.LENGTH_SHORT);

        View snackbarView = snackbar.getView();

        Resources resources = context.getResources();

        // snackbar_text and snackbar_action are the ids the Material library gives the Snackbar's
        // own message and action views.
        TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);

        Typeface snackbarTypefaceReg = TypefaceCompat.createFromResourcesFontFile(context,
                resources,
                FontStyles.getFontResource(FontStyles.REGULAR),
                FontStyles.getFontAsset(FontStyles.REGULAR),
                Typeface.NORMAL);

        snackbarTextView.setTypeface(snackbarTypefaceReg);
        // setTextSize with a plain number uses sp units.
        snackbarTextView.setTextSize(16);
        snackbarTextView.setMaxLines(3);

        TextView actionTextView = snackbarView.findViewById(R.id.snackbar_action);

        Typeface actionTypefaceSemibold = TypefaceCompat.createFromResourcesFontFile(context,
                resources,
                FontStyles.getFontResource(FontStyles.SEMIBOLD),
                FontStyles.getFontAsset(FontStyles.SEMIBOLD),
                Typeface.NORMAL);

        // The action view is styled even when no action is set; it only shows once setAction gives
        // it text.
        actionTextView.setTypeface(actionTypefaceSemibold);
        actionTextView.setTextSize(16);
        actionTextView.setTextColor(ContextCompat.getColor(context, R.color.wahoo_blue));

        if (actionString != null) {
            snackbar.setAction(actionString, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null listener still leaves a working action button; tapping it runs
                    // nothing here.
                    if (listener != null) {
                        listener.onAction();
                    }
                }
            });
        }
        snackbar.show();
    }
}
