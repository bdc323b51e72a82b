/*
 * Sends notification requests to a connected device over a control-point characteristic and passes
 * the device's replies back to the app. Each request method encodes its arguments with a codec
 * into byte chunks no larger than getMaxPacketSize(). sendBlobs then writes each chunk with an
 * offset id derived from notifReqId. Incoming packets arrive at processPacket. Type 163 responses
 * go to every registered SessionListener on the handler thread. Type 314 event parts are assembled
 * by notifEventReceiver, and a decoded event of type 1 is forwarded to the BoltAngiHelper the host
 * supplies.
 */
package app.bolt.share.device;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.DeviceFeatures;
import app.bolt.transfer.BoltSessionControl;
import app.device.api.Capability;
import app.device.helper.ControlPointCommandHelper;
import app.device.helper.CharacteristicHelper;
import app.log.Log2;
import app.notif.codec.NotifEventCodec;
import app.notif.codec.NotifReqAngiActiveModeStatusCodec;
import app.notif.codec.NotifReqAngiCallImminentCodec;
import app.notif.codec.NotifReqAngiCallSentCodec;
import app.notif.codec.NotifReqCodec;
import app.notif.codec.NotifReqMultiStringCodec;
import app.notif.codec.NotifReqSingleStringCodec;
import app.packet.Packet;
import app.transport.blob.Blob;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.util2.SafeList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifHelper extends ControlPointCommandHelper implements BoltSessionControl {

    @NonNull
    private static final String TAG = "BNotifHelper";

    /**
     * A copy-on-write set lets the posted Runnable iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException; adding the same listener twice has no
     * effect.
     */
    @NonNull
    private final CopyOnWriteArraySet<SessionListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * The host must supply sibling helpers by class as well as the control point; getAngiHelper
     * relies on this to reach BoltAngiHelper.
     */
    public interface ServiceProvider extends ControlPointProvider {

        /**
         * @param clazz the helper type to look up
         * @return the helper of that type, or null
         */
        @Nullable
        CharacteristicHelper getHelper(@NonNull Class<? extends CharacteristicHelper> clazz);
    }

    public NotifHelper(@NonNull ServiceProvider host) {
        super(host, 57378);
    }

    @Override  @NonNull
    protected ServiceProvider getHost() {
        // The constructor accepts only a ServiceProvider host, which is what this narrowing cast
        // depends on.
        return (ServiceProvider) super.getHost();
    }

    private void notifyRequestResponse(final int notifReqId, final int result) {
        // a result of 0 means no error
        Log2.verboseOrError(TAG, result == 0, "notifyNotifReqRsp", notifReqId, result);

        // Skips posting when nobody listens. The set is read again when the Runnable runs, so
        // listeners added or removed in between are honoured.
        if (listeners.isEmpty()) return;

        // Callbacks run on the handler's thread, not on the thread that delivered the packet.
        handler.post(new Runnable() {
            @Override  public void run() {
                for (SessionListener listener : listeners) {
                    listener.onStateChanged(notifReqId, result);
                }
            }
        });
    }

    private void notifyCancelEmergencyCall() {
        Log2.verbose(TAG, "notifyNotifEventCancelEmergencyCall");
        @Nullable
        BoltAngiHelper angiHelper = getAngiHelper();
        // Without a BoltAngiHelper from the host, the cancel event is only logged and dropped.
        if (angiHelper == null) {
            Log2.error(TAG, "notifyNotifEventCancelEmergencyCall no angiHelper");
        } else {
            angiHelper.notifyNotifEventCancelEmergencyCall();
        }
    }

    @Nullable
    private BoltAngiHelper getAngiHelper() {
        return (BoltAngiHelper) getHost().getHelper(BoltAngiHelper.class);
    }

    private boolean sendMultiStringRequest(int reqId, int notifReqId, @NonNull List<String> values) {
        Log2.info(TAG, "sendNotifReqMultiString", reqId, notifReqId, values);
        SafeList<byte[]> blobs = NotifReqMultiStringCodec.encodeReq(reqId, notifReqId, values, getMaxPacketSize());
        return sendBlobs(notifReqId, blobs);
    }

    private boolean sendSingleStringRequest(int reqId, int notifReqId, @Nullable String value) {
        Log2.info(TAG, "sendNotifReqSingleString", reqId, notifReqId, value);
        SafeList<byte[]> blobs = NotifReqSingleStringCodec.encodeReq(reqId, notifReqId, value, getMaxPacketSize());
        return sendBlobs(notifReqId, blobs);
    }

    private boolean sendBlobs(int requestIndex, @NonNull SafeList<byte[]> blobs) {
        // Offsets are notifReqId * 1000 + chunk index. For example, notifReqId 7 encoded into 3
        // chunks is written with offsets 7000, 7001 and 7002.
        int partId = requestIndex * 1000;

        boolean success = true;
        for (int i = 0, i_max = blobs.size(); i < i_max; ++i) {
            byte[] packet = blobs.get(i);
            // Using &= keeps writing the remaining chunks after a failed write, and the method
            // returns false if any chunk failed.
            success &= sendWriteCommandWithOffset(packet, 163, partId + i).a();
        }
        return success;
    }

    //////////////////////////////////////////////////////////////////
    // BoltSessionControl interface
    @Override  public void addListener(@NonNull SessionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull SessionListener listener) {
        listeners.remove(listener);
    }

    @Override  protected void clearListeners() {
        listeners.clear();
    }

    @Override  public boolean setCredential(int notifReqId, @Nullable String credential) {
        // Request kind 0 carries the credential as one string, which may be null.
        return sendSingleStringRequest(0, notifReqId, credential);
    }

    @Override  public boolean registerDevice(int notifReqId, @NonNull String id, @NonNull String name, @NonNull String apnKey) {
        // The codec receives the values in the order id, name, apnKey.
        List<String> values = new ArrayList<>();
        values.add(id);
        values.add(name);
        values.add(apnKey);
        return sendMultiStringRequest(13, notifReqId, values);
    }

    @Override  public boolean hasPermission(int notifReqId) {
        // Kinds 4, 1 and 2 below are sent as single-string requests with a null payload.
        return sendSingleStringRequest(4, notifReqId, null);
    }

    @Override  public boolean isAuthorized(int notifReqId) {
        return sendSingleStringRequest(1, notifReqId, null);
    }

    @Override  public boolean isFeatureEnabled(int notifReqId) {
        return sendSingleStringRequest(2, notifReqId, null);
    }

    @Override  public boolean startSession(int notifReqId, @NonNull String from, @NonNull String body, boolean bluetth) {
        // When the flag is true, from and body go as two strings in request kind 5. Otherwise they
        // are packed into one JSON object with keys "from" and "body" and sent as a single string
        // in kind 3.
        if (bluetth) {
            List<String> values = new ArrayList<>();
            values.add(from);
            values.add(body);
            return sendMultiStringRequest(5, notifReqId, values);
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("from", from);
                jsonObject.put("body", body);
                return sendSingleStringRequest(3, notifReqId, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override  public boolean isSessionActive(int notifReqId) {
        // Uses the plain request codec, so kind 12 carries only the id and no payload.
        SafeList<byte[]> blobs = NotifReqCodec.encodeReq(12, notifReqId, getMaxPacketSize());
        return sendBlobs(notifReqId, blobs);
    }
    // BoltSessionControl interface
    //////////////////////////////////////////////////////////////////

    boolean sendCommand9(int notifReqId) {
        // Kinds 9 and 11 are sent the same way as isSessionActive, with no payload.
        SafeList<byte[]> blobs = NotifReqCodec.encodeReq(9, notifReqId, getMaxPacketSize());
        return sendBlobs(notifReqId, blobs);
    }

    boolean sendCommand11(int notifReqId) {
        SafeList<byte[]> blobs = NotifReqCodec.encodeReq(11, notifReqId, getMaxPacketSize());
        return sendBlobs(notifReqId, blobs);
    }

    boolean sendTimestamp(int notifReqId, long unixtime) {
        // This codec takes the packet size before the timestamp, unlike the other codecs here.
        SafeList<byte[]> blobs = NotifReqAngiCallImminentCodec.encodeReq(notifReqId, getMaxPacketSize(), unixtime);
        return sendBlobs(notifReqId, blobs);
    }

    boolean sendTwoStrings(int notifReqId, @NonNull String a, @NonNull String b) {
        SafeList<byte[]> blobs = NotifReqAngiCallSentCodec.encodeReq(notifReqId, a, b, getMaxPacketSize());
        return sendBlobs(notifReqId, blobs);
    }

    boolean sendIntPair(int notifReqId, int anInt) {
        SafeList<byte[]> blobs = NotifReqAngiActiveModeStatusCodec.encodeReq(notifReqId, anInt, getMaxPacketSize());
        return sendBlobs(notifReqId, blobs);
    }

    //////////////////////////////////////////////////////////////////
    // ControlPointCommandHelper methods

    public void sendHandshake() {
        // A single-byte write that bypasses sendBlobs, so no offset id is attached.
        writeByte((byte) 2, 186);
    }

    @Override  protected void onConnected() {
        super.onConnected();
        // The capability is registered only when the feature check passes; otherwise the helper
        // stays connected and only logs.
        if (DeviceFeatures.isFeatureEnabled(16)) {
            registerCapability(Capability.CapabilityType.BoltNotif);
        } else {
            Log2.error(TAG, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }
    }

    @SuppressLint("SwitchIntDef")
    @Override  public void processPacket(@NonNull Packet packet) {
        // Packet types other than 163 and 314 are ignored.
        switch (packet.getType()) {
            case 163: {
                // The cast assumes every type-163 packet is a NotifReqCodec.Rsp; any other class
                // would throw ClassCastException.
                NotifReqCodec.Rsp rsp = (NotifReqCodec.Rsp) packet;
                notifyRequestResponse(rsp.getNotifReqId(), rsp.getResult());
                break;
            } case 314: {
                NotifEventCodec.EventReqPart part = (NotifEventCodec.EventReqPart) packet;
                // Parts are gathered by the receiver, and onBlob runs once a whole event has been
                // assembled.
                notifEventReceiver.addPacket(part);
                break;
            }
        }
    }

    private final StdBlobReceiver notifEventReceiver = new StdBlobReceiver() {
        @NonNull private static final String RECEIVER_TAG = TAG + "-mNotifEventBlobReceiver";

        @NonNull @Override
        protected String getTag() {
            return RECEIVER_TAG;
        }

        @Override
        protected StdBlobResult onBlob(int requestIndex, int notifyIndex, @NonNull Blob blob) {
            // Both indexes are unused. A blob that fails to decode yields DECODING_ERROR, and
            // every other decoded event yields SUCCESS whether or not it was acted on.
            NotifEventCodec.EventReq req = NotifEventCodec.decodeReq(blob);
            if (req == null) {
                Log2.error(RECEIVER_TAG, "onBlob decodeReq FAILED");
                return StdBlobResult.DECODING_ERROR;
            }

            int eventType = req.getNotifEventType();
            // event type 1 cancels the emergency call
            if (eventType == 1) {
                notifyCancelEmergencyCall();
            }
            return StdBlobResult.SUCCESS;
        }
    };

    // ControlPointCommandHelper methods
    //////////////////////////////////////////////////////////////////
}
