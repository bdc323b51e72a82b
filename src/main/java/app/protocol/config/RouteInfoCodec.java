package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.util2.SafeList;
import app.log.PrefixLogger;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobRsp;

import com.ralrevio.crux.route.CruxRouteResultType;

/**
 * A Route Info Packet consists of 2 variants.
 * <ol>
 * <li>{@link RouteInfoReqPart}</li>
 * <li>{@link RouteInfoRsp}</li>
 * </ol>
 */
public class RouteInfoCodec {
    
    /**
     * Any decode failure below yields null after logging, so callers must null-check every result.
     */
    @NonNull
    private static final PrefixLogger log = new PrefixLogger("BRouteInfoCodec");

    /**
     * Decode a received (raw) Route Info Req Part Packet. 
     */
    @Nullable
    public static RouteInfoReqPart decodeReqPart(@NonNull ByteReader reader, boolean debugV1CrcError) {
        // A packet that BlobUtils cannot decode comes back as null and is logged here; nothing is
        // thrown.
        Packet packet = BlobUtils.decodeBlobPacket(reader, true, debugV1CrcError);

        if (packet == null) {
            log.error("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }

        return new RouteInfoReqPart(packet);
    }

    /**
     * Decode a received (raw) Route Info Rsp Packet. 
     * 
     * @see RouteInfoCodec.RouteInfoRsp
     */
    @Nullable
    public static RouteInfoRsp decodeRsp(@NonNull ByteReader reader) {
        try {
            StdBlobRsp blobRsp = StdBlobReceiver.decodeRsp(reader);
            if (blobRsp == null) {
                log.error("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }
            
            byte[] custom = blobRsp.getCustom();
            // An empty custom section falls back to result code 7. Otherwise only the first custom
            // byte is used, and any further bytes are ignored.
            if (custom.length == 0) {
                return new RouteInfoRsp(blobRsp, 7);
            } else {
                // The byte is sign-extended when widened to int, so a custom byte of 0xFF yields
                // code -1, not 255.
                return new RouteInfoRsp(blobRsp, custom[0]);
            }

        } catch (Exception e) {
            log.error("decodeRsp Exception", e);
            return null;
        }
    }
    
    /**
     * Break a Route Info byte[] into a SafeList of packets. 
     */
    public static SafeList<byte[]> encodeReqParts(int reqId, @NonNull byte[] routeInfoData, int maxPacketSize) {
        // Splitting and framing are done entirely by BlobUtils. This method only fixes the
        // arguments used for route data and passes maxPacketSize through unchanged.
        return BlobUtils.encodeBytesToPackets(routeInfoData, 
                reqId, 0, 13, 14, maxPacketSize);
    }

    /**
     * Expected response to the sending of a BRouteInfoReqPart sequence.
     * <p>
     * The result code of this packet is returned in {@link #getCode()}.
     */
    public static class RouteInfoRsp extends ConfigPacket {
        
        @NonNull
        private final StdBlobRsp blob;
        
        private final int code;
        
        RouteInfoRsp(@NonNull StdBlobRsp blob, int code) {
            // The response and the request part pass different values to ConfigPacket: 229 here
            // and 228 in RouteInfoReqPart.
            super(229);
            this.blob = blob;
            this.code = code;
        }
        
        /**
         * @return the route result code.
         * @see CruxRouteResultType
         */
        public int getCode() {
            return code;
        }
        
        public int getReqId() {
            return blob.getReqId();
        }

        public int getSeq() {
            return blob.getStatus();
        }
        
        @Override
        @NonNull
        public String toString() {
            return "BRouteInfoCodec.Rsp [" + blob + " " + CruxRouteResultType.toString(code) + "]";
        }
    }
    
    /**
     * A packet that is part of the sending of a byte[] to the Bolt.
     */
    public static class RouteInfoReqPart extends ConfigPacket implements Packet {
        
        @NonNull
        private final Packet part;

        /**
         * Every Packet method delegates to the wrapped part, so this object reports exactly the
         * id, data, last flag and sequence of the decoded packet.
         */
        public RouteInfoReqPart(@NonNull Packet part) {
            super(228);
            this.part = part;
        }

        @Override
        public Integer getId() {
            return part.getId();
        }

        @Override
        @NonNull
        public byte[] getData() {
            return part.getData();
        }

        @Override
        public boolean isLast() {
            return part.isLast();
        }

        @Override
        public int getSeq() {
            return part.getSeq();
        }

        @Override
        @NonNull
        public String toString() {
            return "BRouteInfoCodec.ReqPart [" + part + "]";
        }
    }

}
