/*
 * Static entry point that keeps an AntServiceBinder in an atomic reference and forwards binding,
 * adapter queries, channel acquisition and interrupts to it. bind creates the binder on first use
 * and starts it. unbind stops it and clears the reference, so the next bind builds a fresh one.
 * While no binder exists, the calls return false, an empty list or null, or do nothing.
 */
package ant.adapter;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import ant.devices.AntChannelWrapper;

import com.dsi.ant.channel.AdapterInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

public class AntServiceManager {
    @NonNull
    private static final PrefixLogger log = new PrefixLogger("ANTService");

    @SuppressLint("StaticFieldLeak")
    private static final AtomicReference<AntServiceBinder> binderRef = new AtomicReference<>();

    /**
     * True only while the binder's state machine is Bound; a binder that is still binding or
     * recovering reports false.
     */
    public static boolean isBound() {
        AntServiceBinder binder = binderRef.get();
        if (binder == null) {
            return false;
        }
        return (binder.getServiceBinder() != null);
    }

    /**
     * bind to the ANT service, then call {@link #acquireChannel(Context, ChannelConfig, ChannelCallbackAdapter)}
     * @param context Context
     */
    public static void bind(@NonNull Context context) {
        log.info("bind");
        // A repeated bind reuses the existing binder and sends another bind_req. Binding, Bound
        // and Recovering ignore it, and WaitServices logs it as unexpected.
        AntServiceBinder binder = binderRef.get();
        if (binder == null) {
            binder = new AntServiceBinder(context);
            binderRef.set(binder);
        }
        binder.start();
    }

    /**
     * unbind from the ANT service
     */
    public static void unbind() {
        AntServiceBinder binder = binderRef.get();
        if (binder != null) {
            log.info("unbind");
            binder.stop();
            // Clearing the reference makes later calls here act as unbound at once, while the
            // stopped binder handles the service unbind through its own state machine.
            binderRef.set(null);
        } else {
            log.error("unbind not bound");
        }
    }

    /**
     * get ANT adapters information
     * @return empty collection if not bound or adapters not found yet
     */
    public static synchronized @NonNull Collection<AdapterInfo> getAdaptersInfo() {
        AntServiceBinder binder = binderRef.get();
        if (binder == null) {
            log.warn("getAdaptersInfo not bound (yet)");
            return new ArrayList<>();
        }
        return binder.getAdaptersInfo();
    }

    /**
     * claim a channel
     * @param config ChannelConfig
     * @param callback ChannelCallbackAdapter
     * @return AntChannelWrapper or null on failure
     */
    public static @Nullable AntChannelWrapper acquireChannel(@NonNull Context context, @NonNull ChannelConfig config, @NonNull ChannelCallbackAdapter callback) {
        AntServiceBinder binder = binderRef.get();
        if (binder == null) {
            log.info("acquireChannel not bound");
            return null;
        }
        return binder.openChannel(context, config, callback);
    }

    public static synchronized void interrupt() {
        AntServiceBinder binder = binderRef.get();
        if (binder == null) {
            return;
        }
        binder.interrupt();
    }
}
