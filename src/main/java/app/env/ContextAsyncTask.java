/*
 * Base for AsyncTask subclasses that holds the constructor's context only through a weak
 * reference, so a pending task does not keep it reachable. Subclasses fetch it again through
 * getContext or getActivity each time and must handle null.
 */
package app.env;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import java.lang.ref.WeakReference;

/**
 * Superclass for async task.
 *
 * Holds a weak reference to a context and optionally activity
 */

public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    @NonNull
    private final WeakReference<Context> contextRef;

    protected ContextAsyncTask(@NonNull Context context) {
        contextRef = new WeakReference<>(context);
    }

    @Nullable
    protected Activity getActivity() {
        Activity ret = null;

        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing activity is treated like a cleared reference, so callers get null
            // instead of an activity that is being torn down.
            if (!activity.isFinishing()) {
                ret = activity;
            }
        } else {
            PrefixLogger.logStatic("Unexpected type");
        }
        return ret;
    }

    @Nullable
    protected Context getContext() {
        return contextRef.get();
    }
}
