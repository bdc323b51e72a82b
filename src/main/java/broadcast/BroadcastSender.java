package broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.receiver.ReceiverController;

/** Handles sending broadcast actions */
public abstract class BroadcastSender extends ReceiverController {

    /** Send the supplied broadcast with bitmaps */
    protected static void sendWithBitmaps(@NonNull Context context, @NonNull String action, @NonNull Bitmap... bitmaps) {
        // Every send method ends in sendIntent, so all broadcasts take one delivery path.
        Intent intent = createBitmapIntent(action, bitmaps);
        sendIntent(context, intent);
    }

    /** Send the supplied broadcast with integer values */
    protected static void sendWithInts(@NonNull Context context, @NonNull String action, @NonNull int... ints) {
        Intent intent = createIntIntent(action, ints);
        sendIntent(context, intent);
    }

    /** Send the supplied broadcast action */
    protected static void sendAction(@NonNull Context context, @NonNull String action) {
        // Sends the bare action with no extras.
        sendIntent(context, new Intent(action));
    }

    /** Send the supplied broadcast with string values */
    protected static void sendWithStrings(@NonNull Context context, @NonNull String action, @NonNull String... strings) {
        sendIntent(context, createStringIntent(action, strings));
    }

    /** Fire off the supplied intent */
    protected static void sendIntent(@NonNull Context context, @NonNull Intent intent) {
        // Looks up LocalBroadcastManager.getInstance with the caller's context on every send rather than holding it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void registerReceiver(@NonNull IntentFilter intentFilter) {
        // Register and unregister both use getContext(), so they resolve the same LocalBroadcastManager for this
        // controller.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

}
