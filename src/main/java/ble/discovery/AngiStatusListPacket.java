/*
 * Encodes a list of sensor details into one byte stream split into numbered transport parts, and
 * decodes a reassembled blob back into AngiStatus objects. On the wire the stream is a one-byte
 * count. Each sensor then has a two-byte entry length, a two-byte id, a zero-terminated name, a
 * state code, the RSSI magnitude and the battery percent. decodeReqPart wraps each incoming part
 * so that SensorPacket.decode can return it. decodeList expects the parts already joined into a
 * Blob.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.util2.SafeList;
import app.bolt.transfer.BoltSensorManager.SensorDetails;
import app.transport.blob.Blob;
import app.transport.blob.Packet;
import app.transport.blob.BlobUtils;
import hardware.connector.DeviceStatus.ConnectionState;

public abstract class AngiStatusListPacket {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("BAngiStatusListPacket");

    /**
     * Wraps one decoded transport part, and every Packet getter delegates to it.
     */
    public static class AngiStatusReqPart extends SensorPacket implements Packet {

        @NonNull
        final Packet packet;

        public AngiStatusReqPart(@NonNull Packet packet) {
            super(313);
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
            return "BAngiStatusListPacket.ReqPart []";
        }
    }

    /**
     * lastPart is true when the op code was ANGI_STATUS_LIST_LAST; a part that cannot be decoded
     * is logged and yields null.
     */
    public static @Nullable AngiStatusReqPart decodeReqPart(@NonNull ByteReader reader, boolean lastPart) {
        Packet p = BlobUtils.decodeBlobPacket(reader, true, lastPart);
        if (p == null) {
            LOG.error("decodeRspPart decodePacketFromRaw FAILED");
            return null;
        }

        return new AngiStatusReqPart(p);
    }

    @NonNull
    public static SafeList<byte[]> encodeList(int id, @NonNull SafeList<SensorDetails> angis, int packetSize) {
        Encoder encoder = new Encoder();
        encoder.writeScaledUInt8(angis.size());
        for (SensorDetails sensor : angis) {
            // The length prefix counts the bytes that follow it for this entry: a name of 5
            // characters gives 2+1+5+1+1+1 = 11.
            encoder.writeScaledUInt16(2 /* sensorId */
                    + 1 /* mDisplayName terminator */
                    + sensor.getDisplayName().length() /* mDisplayName */
                    + 1 /* mState */
                    + 1 /* mRssi */
                    + 1 /* mBatteryPercent */);
            encoder.writeScaledUInt16(sensor.getSensorId());
            encoder.writeCString(sensor.getDisplayName());
            encoder.writeUInt8(sensor.getDeviceStatus().getCode());
            // RSSI is sent as a positive magnitude
            encoder.writeScaledUInt8(-1 * sensor.getRssi());
            encoder.writeScaledUInt8(sensor.getBatteryPercent());
        }
        byte[] data = encoder.toByteArray();
        // All parts but the last carry ANGI_STATUS_LIST and the last carries ANGI_STATUS_LIST_LAST,
        // matching the lastPart flag in SensorPacket.decode.
        return BlobUtils.encodeBytesToPackets(data, id, 0, SensorPacket.OpCodes.ANGI_STATUS_LIST, SensorPacket.OpCodes.ANGI_STATUS_LIST_LAST, packetSize);
    }

    /**
     * Returns null if a state code is unknown or anything throws while reading, so one bad entry
     * discards the whole list.
     */
    public static @Nullable SafeList<AngiStatus> decodeList(@NonNull Blob blob) {
        byte[] data = blob.getData();
        ByteReader reader = new ByteReader(data);

        try {
            SafeList<AngiStatus> angis = new SafeList<>();
            // A one-byte count limits a decoded list to 255 entries.
            int angiCount = reader.readUnsignedByte();
            for (int angiIndex = 0; angiIndex < angiCount; angiIndex++) {
                int totalLength = reader.readUnsignedShort();

                // Each entry is parsed through its own reader bounded by its length. Any bytes in
                // an entry after the battery field are skipped, and the next entry still starts in
                // the right place.
                ByteReader localReader = new ByteReader(reader.readBytes(totalLength));

                int sensorId = localReader.readUnsignedShort();
                String displayName = localReader.readNullTerminatedString();

                int stateCode = localReader.readUnsignedByte();
                // Undoes the sign flip in encodeList: a byte of 65 becomes -65 dBm.
                int rssi = localReader.readUnsignedByte() * -1;
                int batteryPercent = localReader.readUnsignedByte();

                ConnectionState state = ConnectionState.fromCode(stateCode);
                if (state == null) {
                    LOG.error("decodeRsp invalid stateCode", stateCode);
                    return null;
                }

                angis.add(new AngiStatus(sensorId, displayName, rssi, batteryPercent, state));
            }
            return angis;
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

}
