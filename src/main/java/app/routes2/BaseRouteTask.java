/*
 * Runs a timed background route job whose onComplete always hands onResult a non-null
 * RouteTaskResult: when the background step returned null, it substitutes a route-less result with
 * code 6 if cancelled, otherwise 7.
 */
package app.routes2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.TimedAsyncTask;

public abstract class BaseRouteTask extends TimedAsyncTask<Void, Void, RouteTaskResult> {

    public BaseRouteTask(@NonNull String taskName, @NonNull String tag) {
        super(taskName, tag);
    }

    @Override
    protected final void onComplete(@Nullable RouteTaskResult result, boolean cancelled) {
        if (result == null) {
            int code = cancelled ? 6 : 7;
            result = new RouteTaskResult(code, null);
        }
        onResult(result);
    }

    @SuppressWarnings("WeakerAccess")
    protected void onResult(@NonNull RouteTaskResult result) {
    }

    @SuppressWarnings("UnusedReturnValue")
    @NonNull
    public BaseRouteTask execute2() {
        super.start();
        return this;
    }
}
