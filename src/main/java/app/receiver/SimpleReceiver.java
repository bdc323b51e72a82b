package app.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.h0;

public abstract class SimpleReceiver extends ReceiverController {

    public static void broadcastIntent(@h0 Context context, @h0 Intent intent) {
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
