/*
 * Sends a crash broadcast carrying a message and the run time before the crash, and passes
 * received crash broadcasts to the abstract onCrash. Dispatch and filter setup are final, so
 * subclasses only implement onCrash.
 */
package app.system;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import app.receiver.SimpleReceiver;

/**
 * Sends and receives crash broadcasts carrying the reason for the crash and the time that the app has been
 * running.
 */
abstract public class CrashListener extends SimpleReceiver {
    
    private static final String ACTION_CRASH = "com.ralrevio.boltcommon.sys.CRASH";

    public static void sendCrashBroadcast(Context context, String msg, long timeSinceLaunchMs) {
        // This literal equals ACTION_CRASH, so the filter set in configureFilter matches the
        // broadcast.
        Intent i = new Intent("com.ralrevio.boltcommon.sys.CRASH");
        i.putExtra("msg", msg);
        i.putExtra("timeSinceLaunchMs", timeSinceLaunchMs);
        context.sendBroadcast(i);
    }

    @Override
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        if (action.equals(ACTION_CRASH)) {
            // A missing msg extra arrives as null and a missing time as 0. onCrash's second
            // argument receives the timeSinceLaunchMs extra.
            onCrash(intent.getStringExtra("msg"), intent.getLongExtra("timeSinceLaunchMs", 0));
        }
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction(ACTION_CRASH);
    }

    protected abstract void onCrash(String msg, long timeSinceCrashMs);

}
