/*
 * Exchanges CLM data over a fixed control point. sendCommand encodes a list of CLM type ids into
 * one or more blocks under a single fresh sequence number and writes each block. processPacket
 * turns incoming CLM messages into byte arrays for listeners: single-packet messages go straight
 * through, while blob packets are fed to a StdBlobReceiver whose onBlob passes each blob's data
 * down the same notify path. Listener callbacks are posted through the inherited logger.
 */
package app.device.helper;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.device.api.Capability;
import app.device.api.CommandChannel;
import app.log.Log2;
import app.packet.Packet;
import wsdr.clm.ClmMessageBlobPacket;
import wsdr.clm.ClmMessageSinglePacket;
import wsdr.clm.EnableClmTypesPacket;
import app.transport.blob.Blob;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.util2.ByteCounter;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class SensorDiagnosticHelper extends app.device.helper.ControlPointCommandHelper implements CommandChannel {

    @NonNull
    private static final String TAG = "WahooSensorDiagnosticHelper";

    /**
     * Supplies one sequence number per sendCommand call, shared by all blocks of that call.
     */
    @NonNull
    private ByteCounter clmTypeSource = new ByteCounter();

    @NonNull
    private final CopyOnWriteArraySet<CommandListener> listeners = new CopyOnWriteArraySet<>();

    public SensorDiagnosticHelper(@NonNull ControlPointProvider controlPointProvider) {
        // The control-point id is fixed, so callers supply only the provider.
        super(controlPointProvider, 57403);
    }

    @WorkerThread
    private void notifyClmMessage(@NonNull final byte[] data) {
        Log2.verbose("notifyClmMessage", data);

        // With no listeners, nothing is posted and the data is dropped.
        if (listeners.isEmpty()) {
            return;
        }

        logger.post(new Runnable() {
            @Override
            public void run() {
                for (Iterator<CommandListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                    CommandListener controlPointListener = iterator.next();
                    controlPointListener.onData(data);
                }
            }
        });
    }

    // The CLM types are split over as many packets as needed; succeeds only if every write does
    @Override
    public boolean sendCommand(@NonNull List<Integer> clmTypes) {
        // If encoding yields no blocks, the loop below never runs and the call returns true.
        List<byte[]> blocks = EnableClmTypesPacket.encodeBlocks(clmTypes, clmTypeSource.nextSequence());
        Log2.verbose(TAG, "sendEnableClmTypes ", clmTypes.size(), "clmTypes over", blocks.size() + " packets");

        boolean allSuccess = true;

        for (int i = 0; i < blocks.size(); i++) {
            byte[] block = blocks.get(i);
            // Using &= rather than && keeps writing later blocks after a failed one. The block
            // index is the offset, so three blocks go out at offsets 0, 1 and 2.
            allSuccess &= sendWriteCommandWithOffset(block, 316, i).isSuccess();
        }

        return allSuccess;
    }

    @Override
    public boolean sendPayload(@NonNull List<Integer> clmTypes) {
        Log2.verbose(TAG, "sendSetEnabledClmTypes", clmTypes);
        // Behaves like sendCommand, with an extra log of the full list.
        return sendCommand(clmTypes);
    }

    // =============================================================================================

    @Override
    public void addListener(@NonNull CommandListener comListener) {
        listeners.add(comListener);
    }

    @Override
    public void removeListener(@NonNull CommandListener comListener) {
        listeners.remove(comListener);
    }

    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        super.onConnected();
        // Registered on every connect, after the base connection handling.
        registerCapability(Capability.CapabilityType.WahooSensorDiagnostic);
    }

    // =============================================================================================

    @NonNull
    private final StdBlobReceiver clmReceiver = new StdBlobReceiver() {

        @NonNull
        final static String RECEIVER_TAG = TAG + "-ClmMessageReceiver";

        @NonNull
        @Override
        protected String getTag() {
            return RECEIVER_TAG;
        }

        @Override
        protected StdBlobResult onBlob(int offset, int flags, @NonNull Blob blob) {

            byte[] data = blob.getData();

            // Blob data reaches listeners by the same path as a single-packet message.
            notifyClmMessage(data);

            // Always reports success. Listener work is posted, so nothing listeners do can affect
            // the receiver's result.
            return StdBlobResult.SUCCESS;
        }
    };

    @SuppressLint("SwitchIntDef")
    @WorkerThread
    @Override
    public void processPacket(@NonNull Packet pkt) {
        // Packet types other than the two handled here are ignored without logging.
        switch (pkt.getType()) {
            case 318: {
                ClmMessageBlobPacket blobPkt = (ClmMessageBlobPacket) pkt;
                // Blob packets are handed to the receiver, which calls onBlob when it has a blob
                // to deliver.
                clmReceiver.addPacket(blobPkt);
                break;
            }
            case 317: {
                ClmMessageSinglePacket singlePkt = (ClmMessageSinglePacket) pkt;
                // Single packets bypass the receiver and are delivered right away.
                notifyClmMessage(singlePkt.getData());
                break;
            }
        }
    }
}
