/*
 * Encodes and decodes a map action exchange in which the requestId byte also selects the action
 * and therefore the type of the response payload. A shared abstract base holds the requestId and a
 * 32-bit time value for the request and response subclasses. Their constructors are private, so
 * instances come only from decodeReq and decodeRsp. The response adds a payload that is a Boolean
 * for ids 0 to 4 and 6, and an unsigned 16-bit Integer for id 5. Decoders expect the reader past
 * the constant leading byte the encoders write, and they return null on failure.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltDeviceApi;
import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public abstract class MapActionCfgPacket extends ConfigPacket {

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger("BMapActionCfgPacket");

    private final int requestId;
    private       long timeMs2;

    protected MapActionCfgPacket(int requestid, long timeMs2) {
        super(212);
        this.requestId = requestid;
        this.timeMs2 = timeMs2;
    }

    public int getRequestId() {
        return requestId;
    }

    public long getTimeMs2() {
        return timeMs2;
    }

    //-------------------------------------------------------------------------------------
    // Req

    public static class MapActionCfgReq extends MapActionCfgPacket {

        private MapActionCfgReq(int requestId, long timeMs) {
            super(requestId, timeMs);
        }

        @Override
        @NonNull
        public String toString() {
            return "BMapActionCfgPacket.Req [" + getRequestId() + " " + getTimeMs2() + "]";
        }
    }

    @Nullable
    public static MapActionCfgReq decodeReq(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            // The time value is stored as read, with no scaling.
            long timeMs2 = brd.readUnsignedInt32();
            return new MapActionCfgReq(requestId, timeMs2);
        } catch (Exception e) {
            LOG.error("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static byte[] encodeReq(int requestId, long timeMs2) {
        final Encoder wrt = new Encoder();
        wrt.writeUInt8(11);
        wrt.writeUInt8(requestId);
        wrt.writeUInt32(timeMs2);
        return wrt.toByteArray();
    }

    //-------------------------------------------------------------------------------------
    // Rsp

    public static class MapActionCfgRsp extends MapActionCfgPacket {

        @NonNull
        private final Object payload;

        @NonNull
        public Object getPayload() {
            return payload;
        }

        @Override
        @NonNull
        public String toString() {
            // The requestId is rendered through the device API's type-name helper rather than as a
            // raw number.
            return "BMapActionCfgPacket.Rsp [" + BoltDeviceApi.PrideTecMessage.typeToString(getRequestId()) + " " + getTimeMs2() + " " + payload + "]";
        }

        private MapActionCfgRsp(int requestId, long timeMs2, @NonNull Object payload) {
            super(requestId, timeMs2);
            this.payload = payload;
        }
    }

    @Nullable
    public static MapActionCfgRsp decodeRsp(@NonNull ByteReader brd) {
        try {
            int requestId = brd.readUnsignedByte();
            long timeMs2 = brd.readUnsignedInt32();

            // The action type decides whether the payload is a boolean or an unsigned short
            Object payload = null;
            switch (requestId) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    payload = brd.readBoolean();
                    break;

                case 5:
                    payload = brd.readUnsignedShort();
                    break;
            }

            // Id 7, or any other unlisted value, leaves payload null, so an unknown action is
            // logged and rejected rather than built with no payload.
            if (payload == null) {
                LOG.error("decodeRsp unknown action", requestId);
                return null;
            }

            return new MapActionCfgRsp(requestId, timeMs2, payload);
        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @NonNull
    public static byte[] encodeRsp(int requestId, long timeMs2, @NonNull Object payload) {
        final Encoder wrt = new Encoder();
        wrt.writeUInt8(11);
        wrt.writeUInt8(requestId);
        wrt.writeUInt32(timeMs2);
        // This switch must mirror the one in decodeRsp; for an unlisted id no payload is written,
        // leaving only the leading byte, requestId and time.
        switch (requestId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
                // The payload must be a Boolean here and an Integer for id 5, otherwise the cast
                // throws ClassCastException out of this method.
                wrt.writeBoolean((Boolean) payload);
                break;

            case 5:
                wrt.writeUInt16((Integer) payload);
                break;
        }
        return wrt.toByteArray();
    }
}
