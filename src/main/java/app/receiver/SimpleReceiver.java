/*
 * Registers the controller's shared receiver on the attached Context and, on detach, unregisters
 * it from that same Context. broadcastIntent sends intents such as those built by the create...
 * helpers.
 */
package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

public abstract class SimpleReceiver extends ReceiverController {

    public static void broadcastIntent(@NonNull Context context, @NonNull Intent intent) {
        context.sendBroadcast(intent);
    }

    @Override
    protected void registerReceiver(IntentFilter filter) {
        final Context context = getContext();
        if (context != null)
            context.registerReceiver(receiver, filter);
    }

    @Override
    protected void unregisterReceiver() {
        final Context context = getContext();
        if (context != null)
            context.unregisterReceiver(receiver);
    }

}
