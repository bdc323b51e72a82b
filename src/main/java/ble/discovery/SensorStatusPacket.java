/*
 * Carries sensor status as a CruxBoltSensorStatus encoding split into transport parts. encode
 * turns the status into numbered parts tagged SENSOR_STATUS, with the last one tagged
 * SENSOR_STATUS_LAST. decodeRspPart wraps each received part as a SensorStatusRspPart, and
 * decodeStatus decodes the payload of the reassembled Blob. encodeReq builds the one-byte request
 * for a status.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.bolt.CruxBoltSensorStatus;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;
import app.util2.SafeList;
import app.transport.blob.Blob;
import app.transport.blob.Packet;
import app.transport.blob.BlobUtils;

public abstract class SensorStatusPacket extends SensorPacket {

    /**
     * Wraps one decoded transport part and delegates every Packet getter to it. Its packet type
     * number, 170, comes from the SensorStatusPacket constructor.
     */
    public static class SensorStatusRspPart extends SensorStatusPacket implements Packet {

        @NonNull
        final Packet packet;

        public SensorStatusRspPart(@NonNull Packet packet) {
            this.packet = packet;
        }

        @Override
        public Integer getId() {
            return packet.getId();
        }

        @Override
        public @NonNull byte[] getData() {
            return packet.getData();
        }

        @Override
        public boolean isLast() {
            return packet.isLast();
        }

        @Override
        public int getSeq() {
            return packet.getSeq();
        }

        @Override
        public @NonNull String toString() {
            return "BSensorStatusPacket.RspPart []";
        }

    }

    @NonNull
    private static final String TAG = "BSensorStatusPacket";

    protected SensorStatusPacket() {
        super(170);
    }

    /**
     * lastPart is true for SENSOR_STATUS_LAST; a part that fails to decode is logged and yields
     * null.
     */
    public static @Nullable SensorStatusRspPart decodeRspPart(@NonNull ByteReader reader, boolean lastPart) {
        Packet p = BlobUtils.decodeBlobPacket(reader, true, lastPart);
        if (p == null) {
            Log2.error(TAG, "decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }

        return new SensorStatusRspPart(p);
    }

    public static @NonNull byte[] encodeReq() {
        Encoder encoder = new Encoder();
        // The request is just the op code SENSOR_STATUS, with no body.
        encoder.writeUInt8(2);
        return encoder.toByteArray();
    }

    @NonNull
    @androidx.annotation.AnyThread
    public static SafeList<byte[]> encode(int id, @NonNull CruxBoltSensorStatus cruxSensorStatus, int packetSize) {
        Encoder encoder = new Encoder();
        byte[] data = cruxSensorStatus.encode();
        // A null encoding leaves the payload empty instead of throwing.
        if (data != null) encoder.writeBytes(data);
        byte[] encoded = encoder.toByteArray();
        // Parts before the last carry SENSOR_STATUS and the last carries SENSOR_STATUS_LAST,
        // matching the lastPart flag in decodeRspPart.
        return BlobUtils.encodeBytesToPackets(encoded, id, 0, OpCodes.SENSOR_STATUS, OpCodes.SENSOR_STATUS_LAST, packetSize);
    }

    public static @Nullable CruxBoltSensorStatus decodeStatus(@NonNull Blob blob) {
        CruxBoltSensorStatus cruxSensorStatus = new CruxBoltSensorStatus();
        // decode reports failure by returning false, and in that case the new object is dropped
        // and null is returned.
        if (!cruxSensorStatus.decode(blob.getData())) {
            return null;
        }
        return cruxSensorStatus;
    }

}
