/*
 * Converts Bolt preference data to and from wire packets. decodeRsp turns a three-byte reply into
 * a BoltPrefsBlobRsp, and decodeSendReq wraps a decoded blob part in a BoltPrefsBlobPart.
 * encodePrefsParts serialises a CruxBoltPrefs and splits it into packets of at most partSize
 * through BlobUtils. The decoders return null instead of throwing, so callers must check the
 * result.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.util2.SafeList;
import app.log.PrefixLogger;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobStatus;

import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

public class CruxBoltPrefsCodec {
    
    @NonNull
    private static final PrefixLogger log = new PrefixLogger("CruxBoltPrefsCodec");
    
    /**
     * Decode a received (raw) BlobRsp packet. 
     */
    @Nullable
    public static BoltPrefsBlobRsp decodeRsp(@NonNull ByteReader reader) {
        // The three fields are read in a fixed order (reqId, then seq, then the status value),
        // each as one unsigned byte in 0..255. Any exception from the reader, such as running out
        // of bytes, is logged and becomes a null result.
        try {
            int reqId = reader.readUnsignedByte();
            int seq = reader.readUnsignedByte();
            int value = reader.readUnsignedByte();
            
            return new BoltPrefsBlobRsp(reqId, seq, value);

        } catch (Exception e) {
            log.error("decodeRsp Exception", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Decode a received (raw) SendReq part packet.
     */
    @Nullable
    public static BoltPrefsBlobPart decodeSendReq(@NonNull ByteReader reader, boolean debugV1CrcError) {
        // BlobUtils does the part framing and checking. A null from it means the bytes were not a
        // valid part, and that null is passed on rather than wrapped.
        Packet part = BlobUtils.decodeBlobPacket(reader, true, debugV1CrcError);
        
        if (part == null) {
            log.error("decodeSendCruxBoltPrefsPacketReq decodePacketFromRaw FAILED");
            return null;
        }
        
        return new BoltPrefsBlobPart(part);
    }
    
    
    /**
     * Convert a CruxBoltPrefs object into a SafeList of packets. 
     */
    @Nullable
    public static SafeList<byte[]> encodePrefsParts(int id, @NonNull CruxBoltPrefs prefsToSend, int partSize) {
        // A null from encode stops here and returns null, so no partial packet list is produced.
        // The constants 0, 21 and 22 are passed to BlobUtils unchanged.
        byte[] raw = prefsToSend.encode();
        if  (raw == null) {
            log.error("encodeCruxBoltPrefsParts encode FAILED");
            return null;
        }

        return BlobUtils.encodeBytesToPackets(raw, id, 0, 21, 22, partSize);
    }
    
    public static class BoltPrefsBlobRsp extends ConfigPacket {
        
        private final int reqId;
        private final int seq;
        private final int value;
        
        BoltPrefsBlobRsp(int reqId, int seq, int value) {
            super(167);
            this.reqId = reqId;
            this.seq = seq;
            this.value = value;
        }
        
        public int getReqId() {
            return reqId;
        }
        
        public int getValue() {
            return value;
        }
        
        @Override
        @NonNull
        public String toString() {
            return "CruxBoltPrefsCodec.BlobRsp [reqId=" + reqId + " " + StdBlobStatus.describe(value) + " seq=" + seq + "]";
        }
    }
    
    /**
     * Lets one decoded part act both as a ConfigPacket of type 167 and as a Packet. Id, data, last
     * flag and seq are all read from the wrapped part.
     */
    public static class BoltPrefsBlobPart extends ConfigPacket implements Packet {
        
        @NonNull
        private final Packet part;

        public BoltPrefsBlobPart(@NonNull Packet part) {
            super(167);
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
            return "CruxBoltPrefsCodec.BlobPart [" + getSeq() + "]";
        }
    }
    
}
