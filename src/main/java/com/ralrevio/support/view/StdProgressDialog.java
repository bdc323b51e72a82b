/*
 * Shows a spinner ProgressDialog whose title and message may be any object, turned into text by
 * LogFormat.toText. show builds the dialog once and arms a timeout on a handler; when it fires,
 * the dialog is cancelled and onTimeout runs. A cancel by the user clears the dialog and runs
 * onCancelled. cancel and dismiss close the dialog and drop the pending timeout, and the setters
 * return this so calls can be chained.
 */
package com.ralrevio.support.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.NamedHandler;
import app.log.LogFormat;
import app.log.PrefixLogger;

/**
 * Wrapper around ProgressDialog that supports timeout and transforms the passed types to text.
 */
public class StdProgressDialog {

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger("StdProgressDialog");

    @NonNull
    private final NamedHandler handler = new NamedHandler("StdProgressDialog");

    @Nullable
    private ProgressDialog progressDialog;

    /**
     * Integer.MAX_VALUE ms is about 24.8 days and stands for no timeout.
     */
    private int timeoutMillis = Integer.MAX_VALUE;

    private boolean cancelable = false;

    /**
     * Kept between shows, so a later show or setter call reuses it.
     */
    @NonNull
    private Object title;

    @Nullable
    private Object message;

    public StdProgressDialog() {
        this.title = "";
    }

    public StdProgressDialog(@NonNull Object title) {
        this.title = title;
    }

    public StdProgressDialog(@NonNull Object title, @NonNull Object message) {
        this.title = title;
        this.message = message;
    }

    public void cancel() {
        LOG.info("cancel");
        // Removes the pending timeout so onTimeout cannot fire after the dialog was closed by
        // hand.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    public void dismiss() {
        LOG.info("dismiss");
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Does nothing when no dialog is showing. Otherwise it replaces any earlier timer, so the
     * countdown restarts from now.
     */
    public void startTimeout() {
        if (progressDialog == null) {

            return;
        }

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LOG.info("timeout reached");
                if (progressDialog != null) {
                    // A failed cancel is ignored; the field is still cleared and onTimeout still
                    // runs.
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        // Ignore failures to cancel.
                    }
                    progressDialog = null;
                }
                onTimeout();
            }
        }, timeoutMillis);
    }

    @NonNull
    public StdProgressDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
        return this;
    }

    @NonNull
    public StdProgressDialog setMessage(@NonNull Object message) {
        this.message = message;
        if (progressDialog != null) {
            progressDialog.setMessage(LogFormat.toText(progressDialog.getContext(), message));
        }
        return this;
    }

    @NonNull
    public StdProgressDialog setTitle(@NonNull Object title) {
        this.title = title;
        if (progressDialog != null) {
            progressDialog.setTitle(LogFormat.toText(progressDialog.getContext(), title));
        }
        return this;
    }

    public void show(@NonNull Context context, int timeoutMillis) {
        LOG.info("show", timeoutMillis);

        // Zero or negative means no timeout, so show(context, 0) waits Integer.MAX_VALUE ms.
        if (timeoutMillis <= 0) {
            timeoutMillis = Integer.MAX_VALUE;
        }

        // If the dialog is already up, only the timeout is updated and restarted, and context goes
        // unused.
        if (progressDialog == null) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(LogFormat.toText(context, title));

            if (message != null) {
                progressDialog.setMessage(LogFormat.toText(context, message));
            }

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // The identity check clears the field only when the cancelled dialog is still
                    // the current one, not one created by a later show.
                    if (progressDialog == dialogInterface) {
                        progressDialog = null;
                    }
                    StdProgressDialog.this.onCancelled();
                }
            });
        }

        this.timeoutMillis = timeoutMillis;
        startTimeout();
    }

    /**
     * Convenience method - sets the passed title and shows this dialog.
     */
    public void showWithTitle(@NonNull Context context, @NonNull Object title, int timeoutMillis) {
        setTitle(title).show(context, timeoutMillis);
    }

    /**
     * Convenience method - sets the passed title and message and shows this dialog.
     */
    public void showWithTitleAndMessage(@NonNull Context context, @NonNull Object title, @NonNull Object message, int timeoutMillis) {
        setTitle(title).setMessage(message).show(context, timeoutMillis);
    }

    /**
     * User has cancelled this dialog.
     */
    protected void onCancelled() {

    }

    /**
     * This dialog has timed out.
     */
    protected void onTimeout() {

    }
}
