/*
 * Base for helpers bound to one of two accepted control-point ids, adding firmware progress,
 * failure and interrupt reporting to ControlPointCommandHelper. Subclasses implement the firmware
 * state and packet methods and call the protected notify methods. Each notify reads the host's
 * listener collection, returns early if it is empty, and otherwise posts one runnable to a
 * main-looper handler that calls every listener. postInterrupt likewise defers the host's
 * sendInterrupt to that handler, so the interrupt goes out after the call returns.
 */
package app.device.helper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;

import app.device.api.SensorCounter.CounterListener;
import app.env.NamedHandler;
import app.firmware.FirmwareVersion;
import app.log.Log2;
import app.packet.Packet;

public abstract class FirmwareControlPointHelper extends ControlPointCommandHelper {

    @NonNull
    private static final String TAG = "FCP_Helper";

    /**
     * The host for FirmwareControlPointHelper
     */
    public interface FirmwareControlHost extends ControlPointProvider {

        void sendInterrupt(@NonNull String reason);

        @NonNull Collection<CounterListener> getListeners();
    }

    // =============================================================================================

    @NonNull
    private final NamedHandler handler = NamedHandler.createOnMainLooper(TAG);

    /**
     * The same object passed to the superclass, kept with its narrower type so getHost needs no
     * cast.
     */
    @NonNull
    private final FirmwareControlHost firmwareControlHost;

    public FirmwareControlPointHelper(@NonNull FirmwareControlHost firmwareControlHost, int uuid) {
        super(firmwareControlHost, uuid);
        // A rejected uuid throws IllegalArgumentException after the superclass constructor has
        // run, so the caller never gets an instance.
        this.firmwareControlHost = firmwareControlHost;

        // Only the firmware control point or the DFU control point is accepted
        if (uuid != 57346
                && uuid != 57392) {
            throw new IllegalArgumentException("FIRMWARE_CONTROL_POINT/WAHOO_DFU_CONTROL_POINT expected");
        }
    }

    @Override
    @NonNull
    protected FirmwareControlHost getHost() {
        return firmwareControlHost;
    }

    // Provider listeners =============================================================================

    protected void notifyFirmwareDownloadProgressChanged(final int percent_complete, final boolean is_start_or_finish) {
        // Only multiples of 5 are logged: 0, 35 and 100 are logged, 37 is not. Listeners are still
        // notified for every value.
        if (percent_complete % 5 == 0) {
            Log2.verbose(TAG, "notifyFirmwareDownloadProgressChanged", percent_complete, is_start_or_finish);
        }

        // The collection is fetched once per call, and the posted runnable iterates that same
        // reference.
        final Collection<CounterListener> listeners = firmwareControlHost.getListeners();

        if (listeners.isEmpty()) {
            return;
        }

        // Callbacks run on the main looper, whatever thread called this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CounterListener listener : listeners) {
                    listener.onCounterDone(percent_complete, is_start_or_finish);
                }
            }
        });
    }

    protected void notifyFirmwareFlashProgressChanged(final int current, final boolean is_start_or_finish) {
        // Same rule as download progress: only values divisible by 5 are logged, but every value
        // reaches the listeners.
        if (current % 5 == 0) {
            Log2.verbose(TAG, "notifyFirmwareFlashProgressChanged", current, is_start_or_finish);
        }

        final Collection<CounterListener> listeners = firmwareControlHost.getListeners();

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CounterListener listener : listeners) {
                    // The raw current value is forwarded through onCounterChanged.
                    listener.onCounterChanged(current, is_start_or_finish);
                }
            }
        });
    }

    protected void notifyFirmwareUpgradeFailed(final int errorCode) {
        // Unlike progress, every failure code is logged.
        Log2.verbose(TAG, "notifyFirmwareUpgradeFailed", errorCode);

        final Collection<CounterListener> listeners = firmwareControlHost.getListeners();

        if (listeners.isEmpty()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (CounterListener listener : listeners) {
                    // The error code reaches listeners through onCounterReset.
                    listener.onCounterReset(errorCode);
                }
            }
        });
    }

    protected void postInterrupt(@NonNull final String reason) {
        // One log line when queued and another in run bracket the delay before the host acts.
        Log2.info(TAG, "postInterupt queuing", reason);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Log2.info(TAG, "postInterupt actioning", reason);
                // sendInterrupt always runs on the main looper, never on the calling thread.
                firmwareControlHost.sendInterrupt(reason);
            }
        });
    }

    // Abstract Methods ============================================================================

    public abstract boolean isFirmwareReady();

    public abstract @Nullable Integer getFirmwareVersion();

    public abstract int getUpgradeProgress();

    public abstract int getControlPointStatus();

    public abstract int writeControlPoint(FirmwareVersion firmware);

    public abstract void resetControlPoint();

    @Override
    public abstract void processPacket(@NonNull Packet packet);

    @Override
    protected abstract void onTransitionStart();

    @Override
    protected abstract void onConnected();
}
