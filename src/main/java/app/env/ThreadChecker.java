/*
 * Static checks for whether the caller is on the main thread, logging an error with a stack trace
 * or a warning when worker code runs there.
 */
package app.env;

import android.os.Looper;

import androidx.annotation.NonNull;

import app.log.Log2;

public class ThreadChecker {
    @NonNull
    private static final String TAG = "ThreadChecker";

    static public void assertNotOnMainThread() {
        if (isOnMainThread()) {
            Log2.error(TAG, "Worker function on main thread");
            Log2.logStackTrace();
        }
    }

    static public boolean isOnMainThread() {
        Looper myLooper = Looper.myLooper();
        // Threads without a looper return null from myLooper and count as not the main thread.
        return myLooper !=null && myLooper .equals(Looper.getMainLooper());
    }

    public static void warnIfOnMainThread(@NonNull String message, @NonNull String tag) {
        if (isOnMainThread()) {
            Log2.warn(TAG, "Worker function on main thread:", message, tag);
        }
    }
}
