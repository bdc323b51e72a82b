// Stand-in for the device's side of the notification characteristic: keeps the phone's alerts it is sent and acknowledges them.
package device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;
import app.notif.codec.NotifReqCodec;
import app.transport.blob.Blob;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;

/**
 * Stand-in for the device's side of the notification characteristic: the phone's alerts (calls,
 * messages, e-mails, live-track issues) come in parts (op code 0, and 1 for the last), are put
 * together with the app's own blob receiver, decoded with the app's own decoder, kept in order in
 * {@link StandInDevice#alerts} and acknowledged with op code 2, as NotifMessage reads it.
 */
class NotifAnswer extends StdBlobReceiver implements StandInDevice.Answer {

    @NonNull
    private final StandInDevice device;

    NotifAnswer(@NonNull StandInDevice device) {
        super(2);
        this.device = device;
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader part = new ByteReader(request);
        addRawPacket(part, part.readUnsignedByte() == 1);
    }

    @NonNull
    @Override
    protected String getTag() {
        return "StandInDevice-Notif";
    }

    @Nullable
    @Override
    protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
        NotifReqCodec.ReqBase alert = NotifReqCodec.decodeReq(blob);
        if (alert == null) return StdBlobResult.DECODING_ERROR;
        device.alerts.add(alert);
        return StdBlobResult.SUCCESS;
    }

    @Override
    protected void onResponse(@NonNull byte[] response) {
        device.send(CharacteristicTypes.BNOTIF, response);
    }
}
