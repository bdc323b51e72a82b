/*
 * Turns incoming bytes into the file-transfer packet types used for data exchange. decodeDataRsp
 * wraps a standard blob response, and decodePacket wraps a blob data packet; each returns null
 * when the shared blob decoder returns null. DataPacket forwards every Packet accessor to the
 * packet it wraps, so it can be used wherever a Packet is expected while still being a FilePacket.
 */
package bfile.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobRsp;

public class DataCodec {

    @Nullable
    public static FilePacket decodeDataRsp(@NonNull ByteReader reader) {
        // A null from the blob decoder is passed on as null, so callers must check the result
        // before using it.
        StdBlobRsp rsp = StdBlobReceiver.decodeRsp(reader);
        if (rsp != null) {
            return new DataRsp(rsp);
        }

        return null;
    }


    @Nullable
    public static DataPacket decodePacket(@NonNull ByteReader reader, boolean checkAudit) {
        // The second argument is fixed at true, and the caller's checkAudit flag is forwarded
        // unchanged as the third.
        Packet packet = BlobUtils.decodeBlobPacket(reader, true, checkAudit);
        if (packet != null) {
            return new DataPacket(packet);
        }

        return null;
    }


    public static class DataPacket extends FilePacket implements Packet {
        @NonNull
        private final Packet packet;

        public DataPacket(@NonNull Packet packet) {
            super(227);
            this.packet = packet;
        }

        @Override
        public Integer getId() {
            return packet.getId();
        }

        @NonNull
        @Override
        public byte[] getData() {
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

        @NonNull
        @Override
        public String toString() {
            return "BFileDataPacket [" + packet + "]";
        }
    }


    public static class DataRsp extends FilePacket {
        @NonNull
        private final StdBlobRsp rsp;

        protected DataRsp(@NonNull StdBlobRsp rsp) {
            super(306);
            this.rsp = rsp;
        }

        @NonNull
        @Override
        public String toString() {
            return "BFileDataRsp [" + rsp + "]";
        }

        /**
         * Gives callers the underlying standard response fields, since DataRsp exposes nothing
         * else beyond toString.
         */
        @NonNull
        public StdBlobRsp getBlob() {
            return rsp;
        }
    }


}
