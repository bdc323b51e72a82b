// Stand-in for the device's side of a transfer that the app sends in parts: keeps the whole and acknowledges it.
package device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.transport.blob.Blob;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;

import java.util.function.Function;

/**
 * Stand-in for the device's side of a transfer that the app sends in parts (a blob): the parts are
 * put together with the app's own blob receiver, the whole is kept in the stand-in's settings
 * under the key given, and the app gets the blob response whose op code is given.
 */
class BlobAnswer extends StdBlobReceiver {

    @NonNull
    private final StandInDevice device;

    private final int characteristic;

    @NonNull
    private final Object key;

    @NonNull
    private final Function<byte[], StdBlobResult> result;

    BlobAnswer(@NonNull StandInDevice device, int characteristic, int responseOpCode, @NonNull Object key,
               @NonNull Function<byte[], StdBlobResult> result) {
        super(responseOpCode);
        this.device = device;
        this.characteristic = characteristic;
        this.key = key;
        this.result = result;
    }

    BlobAnswer(@NonNull StandInDevice device, int characteristic, int responseOpCode, @NonNull Object key) {
        this(device, characteristic, responseOpCode, key, data -> StdBlobResult.SUCCESS);
    }

    /** Adds one part, read after its op code. */
    void add(@NonNull ByteReader part, boolean last) {
        addRawPacket(part, last);
    }

    @NonNull
    @Override
    protected String getTag() {
        return "StandInDevice-Blob-" + key;
    }

    @Nullable
    @Override
    protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
        device.settings.put(key, blob.getData());
        return result.apply(blob.getData());
    }

    @Override
    protected void onResponse(@NonNull byte[] response) {
        device.send(characteristic, response);
    }
}
