/*
 * Builds and shows a centered alert dialog with an icon, an HTML message and up to three buttons.
 * Callers fill a Builder and call create, which constructs the dialog from the builder's values
 * and shows it at once. The private constructor must inflate the custom view before applying the
 * icon, tint and message, because those setters write to views found during inflation. Button
 * clicks and dismissals are forwarded to a DialogListener, whose only required callback is
 * onPositive.
 */
package com.ralrevio.support.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralrevio.boltcompanion.R;

public class UserRequestPermissionDialog extends AlertDialog implements DialogInterface.OnDismissListener {

    /**
     * Collects the dialog's settings; each setter returns the builder for chaining, and nothing
     * reaches the dialog until create.
     */
    public static class Builder {

        @DrawableRes
        private int iconRes;
        @Nullable
        private CharSequence message;
        /**
         * A color resource id, resolved to an actual color only when the dialog is built.
         */
        @ColorRes
        private int iconTintRes;
        @ColorRes
        private int messageColorRes;
        /**
         * A null button text leaves that button out of the dialog.
         */
        @Nullable
        private CharSequence negativeText;
        @Nullable
        private CharSequence neutralText;
        @Nullable
        private CharSequence positiveText;
        @Nullable
        private CharSequence title;

        private DialogListener listener;

        public Builder setListener(DialogListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Sets the icon to display.
         */
        public Builder setIcon(int resId) {
            iconRes = resId;
            return this;
        }

        /**
         * Sets a tint color on the icon.
         *
         * @param colorRes color res
         * @return UserRequestPermissionDialog.Builder
         */
        public Builder setIconTint(int colorRes) {
            iconTintRes = colorRes;
            return this;
        }

        /**
         * Sets the message to display.
         */
        public Builder setMessage(@Nullable CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the text color of the message.
         */
        public Builder setMessageColor(int resId) {
            messageColorRes = resId;
            return this;
        }

        /**
         * Sets the positive button text.
         */
        public Builder setPositiveButton(@Nullable CharSequence text) {
            positiveText = text;
            return this;
        }

        /**
         * Sets the negative button text.
         */
        public Builder setNegativeButton(@Nullable CharSequence text) {
            negativeText = text;
            return this;
        }

        /**
         * Sets the neutral button text.
         */
        public Builder setNeutralButton(@Nullable CharSequence text) {
            neutralText = text;
            return this;
        }

        /**
         * Sets the title.
         */
        public Builder setTitle(@Nullable CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * Creates the UserRequestPermissionDialog object, shows it and returns the created
         * dialog.
         */
        public UserRequestPermissionDialog create(@NonNull Context context) {
            // Showing happens here, so the returned dialog is already on screen.
            UserRequestPermissionDialog dialog = new UserRequestPermissionDialog(context, this);
            dialog.show();
            return dialog;
        }
    }

    /**
     * Callbacks for the dialog; only onPositive must be implemented, and the others do nothing by
     * default. Apart from onPositive they are package-private, so a subclass outside this package
     * cannot override them.
     */
    public abstract static class DialogListener {
        void onNegative() {
        }

        protected abstract void onPositive();

        void onNeutral() {
        }

        /**
         * Does nothing by default; unlike the button callbacks it is called from onDismiss.
         */
        void onDismiss4() {
        }
    }
    private ImageView icon;
    private TextView message;

    private DialogListener listener;

    @SuppressLint("InflateParams")
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View view = inflater.inflate(R.layout.user_request_permission_dialog, null);
        this.setView(view);

        icon = view.findViewById(R.id.urp_icon);
        message = view.findViewById(R.id.urp_text);
    }

    private void setListener(@Nullable DialogListener listener) {
        this.listener = listener;
    }

    /**
     * Takes a color resource id, not a color; the resolved color is applied as a filter over the
     * whole icon.
     */
    private void setIconTint(int iconColor) {
        int color = ContextCompat.getColor(getContext(), iconColor);
        this.icon.setColorFilter(color);
    }

    private void setMessageColor(int messageColor) {
        int color = ContextCompat.getColor(getContext(), messageColor);
        this.message.setTextColor(color);
    }

    private void setNegativeButton(@Nullable final CharSequence negativeButtonText) {
        // Without text no button is registered, so AlertDialog shows no negative button.
        if (negativeButtonText == null) return;

        // The listener field is read at click time, not when the button is set up, so the call
        // goes to whichever listener the dialog holds then.
        this.setButton(BUTTON_NEGATIVE, negativeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        });
    }

    private void setNeutralButton(@Nullable final CharSequence neutralButtonText) {
        if (neutralButtonText == null) return;

        this.setButton(BUTTON_NEUTRAL, neutralButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onNeutral();
                }
            }
        });
    }

    private void setPositiveButton(@Nullable final CharSequence positiveButtonText) {
        if (positiveButtonText == null) return;

        // A positive click calls the listener's onPositive, after which AlertDialog dismisses the
        // dialog as it does for the other buttons.
        this.setButton(BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onPositive();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Centers the window and sizes it to its content; this runs when the dialog is first
        // shown, after the constructor has set its view.
        final Window window = this.getWindow();
        if (window != null) {
            final WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.gravity = Gravity.CENTER;
                window.setAttributes(params);
                this.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            listener.onDismiss4();
        }
    }

    /**
     * Sets the custom layout's image view rather than AlertDialog's title icon.
     */
    @Override
    public void setIcon(int drawable) {
        this.icon.setImageResource(drawable);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void setMessage(@Nullable CharSequence html) {
        // The text is parsed as HTML, so markup such as bold tags is rendered and plain line
        // breaks collapse into spaces; null clears the message. API 24 and up use compact mode,
        // older versions the single-argument parser.
        if (html == null) {
            this.message.setText("");
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.message.setText(Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                this.message.setText(Html.fromHtml(html.toString()));
            }
        }
    }

    private UserRequestPermissionDialog(@NonNull Context context, @NonNull Builder builder) {
        super(context);
        this.initViews();

        this.setListener(builder.listener);
        // onDismiss below passes every dismiss, by the user or by a button, on to the listener.
        this.setOnDismissListener(this);
        this.setIcon(builder.iconRes);
        this.setIconTint(builder.iconTintRes);
        this.setMessage(builder.message);
        this.setMessageColor(builder.messageColorRes);
        this.setNegativeButton(builder.negativeText);
        this.setNeutralButton(builder.neutralText);
        this.setPositiveButton(builder.positiveText);
        // The title is set only when given; otherwise the dialog shows no title text.
        if (builder.title != null) {
            this.setTitle(builder.title);
        }
    }
}
