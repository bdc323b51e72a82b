/*
 * Turns firmware debug output on or off, and relays each debug data packet the device sends to
 * listeners. Enabling writes an opcode to one id and then, only if that write succeeded, sends a
 * true flag to a second id; disabling sends the opcode and always sends a false flag. Each type-48
 * packet is wrapped with its timestamp and kept as the latest value. It is then posted to
 * listeners through handler.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

import app.device.api.Capability;
import app.device.api.FirmwareDebug;
import app.device.api.TimestampedValue;
import app.fcp.response.DisableDebugPacket;
import app.fcp.response.EnableDebugPacket;
import app.log.Log2;
import app.packet.Packet;
import file.packet.FileDataPacket;

/**
 * Firmware debug packets
 *
 */
public class FirmwareDebugHelper extends ControlPointCommandHelper implements FirmwareDebug  {

    @NonNull
    private static final String TAG = "FD_Helper";

    @NonNull
    private final CopyOnWriteArraySet<DataListener> listeners
            = new CopyOnWriteArraySet<>();

    /**
     * The array is stored as passed, so getData hands out that same array.
     */
    private static class FirmwareDebugData
        extends TimestampedValue implements DataPacket {
        @NonNull
        private final byte[] data;

        public FirmwareDebugData(long time, @NonNull byte[] data) {
            super(time);
            this.data = data;
        }

        @NonNull
        @Override
        public byte[] getData() {
            return data;
        }

        @NonNull
        @Override
        public String toString() {
            return "FirmwareDebugData [data=" + Arrays.toString(data) + "]";
        }
    }

    /**
     * latest stays null until the first type-48 packet arrives.
     */
    private static class DebugState {
        DataPacket latest;
    }

    @NonNull
    private final DebugState state = new DebugState();

    private final int enableDebugId;
    private final int disableDebugId;

    public FirmwareDebugHelper(@NonNull ControlPointProvider provider) {
        // The service id given to the superclass is 0; the two ids below are used for the debug
        // commands.
        super(provider, 0);
        enableDebugId = 57346;
        disableDebugId = 57348;
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // create the capability
        registerCapability(Capability.CapabilityType.FirmwareDebug);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    /**
     * Posts to handler, so listeners run later on its thread and not inside processPacket's lock.
     */
    private void notifyDebugDataReceived(@NonNull final DataPacket packet) {
        if (listeners.isEmpty()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DataListener l : listeners) {
                    l.onData(packet);
                }
            }
        });
    }

    @Override
    public boolean isReady() {
        Log2.info(TAG, "sendEnableDebug");
        byte opCode = EnableDebugPacket.getOpCode();
        // The flag command only follows a successful opcode write; its own result is not checked.
        boolean ok = writeByteTo(enableDebugId, opCode, 29).isSuccess();
        if (ok) {
            sendFlagCommand(disableDebugId, true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hasData() {
        Log2.info(TAG, "sendDisableDebug");
        byte opCode = DisableDebugPacket.getOpCode();
        // Both isReady and hasData write to enableDebugId and flag disableDebugId. Here the false
        // flag is sent even if the opcode write failed, and only the opcode write decides the
        // return value.
        boolean ok = writeByteTo(enableDebugId, opCode, 27).isSuccess();
        sendFlagCommand(disableDebugId, false);
        return ok;
    }

    @Override
    public void addDataListener(@NonNull DataListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDataListener(@NonNull DataListener listener) {
        listeners.remove(listener);
    }

    @Override
    public DataPacket getData2() {
        synchronized(state) {
            // Null before any debug data has been received.
            return state.latest;
        }
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        if(packet.isType(48)) {
            FileDataPacket p = (FileDataPacket)packet;
            // The latest value is replaced and queued for listeners under one lock, so concurrent
            // packets are stored and posted in the same order.
            synchronized(state) {
                state.latest = new FirmwareDebugData(p.getTimeMs(), p.getData());
                notifyDebugDataReceived(state.latest);
            }
        }
    }
}
