/*
 * A Handler that carries a name prefixed with "Handler-" and counts each message it dispatches
 * through a LogCounter. Each constructor mirrors a Handler constructor and sets up the name and
 * counter the same way.
 */
package app.env;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import app.log.LogCounter;

/**
 * Named Handler class to help with debugging.
 *
 * Keeps name and a count of dispatched messages.
 */
public class NamedHandler extends Handler {
    @NonNull
    private final String name;

    @NonNull
    private final LogCounter log;

    @NonNull
    public static NamedHandler createOnMainLooper(@NonNull String name) {
        // Binding to the main looper explicitly lets this be called from threads that have no
        // looper of their own.
        Looper mainLooper = Looper.getMainLooper();
        return new NamedHandler(mainLooper, name);
    }

    /**
     * Like Handler's no-looper constructor, this binds to the looper of the thread that constructs
     * it.
     */
    public NamedHandler(@NonNull String name) {
        this.name = "Handler-" + name;
        log = new LogCounter(this.name, 50);
    }

    @NonNull
    public String getName() {
        return name;
    }

    public NamedHandler(@NonNull Handler.Callback callback, @NonNull String name) {
        super(callback);
        this.name = "Handler-" + name;
        log = new LogCounter(this.name, 50);
    }

    public NamedHandler(@NonNull Looper looper, @NonNull String name) {
        super(looper);
        this.name = "Handler-" + name;
        log = new LogCounter(this.name, 50);
    }

    public NamedHandler(@NonNull Looper looper, @NonNull Handler.Callback callback, @NonNull String name) {
        super(looper, callback);
        this.name = "Handler-" + name;
        log = new LogCounter(this.name, 50);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The count is taken before delegating, so a message whose handling throws is still
        // counted.
        log.increment();
        super.dispatchMessage(msg);
    }
}
