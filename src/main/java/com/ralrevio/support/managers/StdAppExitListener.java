package com.ralrevio.support.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;

import app.receiver.SimpleReceiver;

import java.util.Random;

/**
 * Receives the exit intent broadcast by {@link #sendExitBroadcast(Context)} and calls
 * {@link #onExit()}.
 */
public class StdAppExitListener extends SimpleReceiver {

    /**
     * Prefix for an action name that is fixed only within one process.
     */
    private static final String PREFIX = "com.ralrevio.support.managers.StdAppExitListener.";

    @NonNull
    private static final String EXIT_ACTION = PREFIX + "EXIT." + new Random().nextInt();

    /**
     * Returns an Intent that can be sent to stop the app.
     *
     * @return an Intent that can be sent to stop the app.
     */
    @NonNull
    public static Intent createExitIntent() {
        return new Intent(EXIT_ACTION);
    }

    /**
     * Sends the Intent that stops the app.
     *
     * @param context the context to send the Intent from.
     */
    public static void sendExitBroadcast(@NonNull Context context) {
        // The action changes per process, so an exit intent must be built here rather than by
        // name.
        broadcastIntent(context, createExitIntent());
    }

    @Override
    protected final void onIntentReceived(@NonNull String action, @NonNull Intent intent) {
        if (action.equals(EXIT_ACTION)) {
            onExit();
        }
    }

    @Override
    protected final void configureFilter(@NonNull IntentFilter filter) {
        filter.addAction(EXIT_ACTION);
    }

    @MainThread
    protected void onExit() {
    }

}
