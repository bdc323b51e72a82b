/*
 * Splits an encoded plan id into blob packets for sending, and decodes both incoming request parts
 * and the blob response to a plan selection. A request part wraps a packet from
 * BlobUtils.decodeBlobPacket and forwards every Packet method to it, so it can be handled as a
 * Packet while still being a ConfigPacket. The response wraps a StdBlobRsp and, when its custom
 * bytes are not empty, the plan selection result decoded from the first custom byte. Decode
 * failures are logged and return null.
 */
package app.protocol.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobRsp;
import app.util2.SafeList;

import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager;

public class PlanIdCodec {

    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger("BPlanIdCodec");

    //-----------------------------------------------------------------------------
    // Req

    public static class PlanIdReqPart extends ConfigPacket implements Packet {

        @NonNull
        private final Packet packet;

        public PlanIdReqPart(@NonNull Packet packet) {
            super(241);
            this.packet = packet;
        }

        @Override
        public Integer getId() {
            return packet.getId();
        }

        @Override
        @NonNull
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

        @Override
        @NonNull
        public String toString() {
            return "BPlanIdCodec.ReqPart [" + packet + "]";
        }
    }

    @Nullable
    public static PlanIdReqPart decodeReqPart(@NonNull ByteReader brd, boolean anyId) {
        Packet packet = BlobUtils.decodeBlobPacket(brd, true, anyId);
        if (packet == null) {
            LOG.error("decodeReqPart decodePacketFromRaw FAILED");
            return null;
        }

        return new PlanIdReqPart(packet);
    }

    @NonNull
    public static SafeList<byte[]> encodeReq(int reqId, @Nullable CruxPlanId planId, int maxPacketLength) {
        byte[] bytes;
        if (planId != null) {
            bytes = planId.encode();
        } else {
            bytes = new byte[]{0};
        }

        // BlobUtils does the splitting; it receives reqId, maxPacketLength and fixed constants and
        // returns the packets as byte arrays.
        return BlobUtils.encodeBytesToPackets(bytes, reqId, 0, 17, 18, maxPacketLength);
    }

    //-----------------------------------------------------------------------------
    // Rsp

    public static class PlanIdRsp extends ConfigPacket {
        @NonNull
        private final StdBlobRsp                                              packet;
        @Nullable
        private final CruxPlanManager.CruxPlanManagerSelectPlanResult planResult;

        PlanIdRsp(@NonNull StdBlobRsp packet, @Nullable CruxPlanManager.CruxPlanManagerSelectPlanResult planResult) {
            super(242);
            this.packet = packet;
            this.planResult = planResult;
        }

        /**
         * Returns the blob response's reqId under this name.
         */
        public int getPlanId() {
            return packet.getReqId();
        }

        @Nullable
        public CruxPlanManager.CruxPlanManagerSelectPlanResult getPlanResult() {
            return planResult;
        }

        @Override
        @NonNull
        public String toString() {
            return "BPlanIdCodec.Rsp [" + packet + " " + planResult + "]";
        }

        /**
         * The blob transfer status, separate from the plan result taken from the custom bytes.
         */
        public int getResultCode() {
            return packet.getStatus();
        }
    }

    @Nullable
    public static PlanIdRsp decodeRsp(@NonNull ByteReader brd) {
        try {
            StdBlobRsp packet = StdBlobReceiver.decodeRsp(brd);
            if (packet == null) {
                LOG.error("decodeRsp decodeStdBlobRsp FAILED");
                return null;
            }

            byte[] custom = packet.getCustom();
            // A response with no custom bytes is still valid but has no plan result, so
            // getPlanResult returns null for it.
            if (custom.length == 0) {
                return new PlanIdRsp(packet, null);
            }

            // Only the first custom byte is used; any further bytes are ignored.
            byte resultCode = custom[0];
            CruxPlanManager.CruxPlanManagerSelectPlanResult planResult = CruxPlanManager.CruxPlanManagerSelectPlanResult.fromCode(resultCode);
            // An unrecognised code rejects the whole response rather than keeping just the blob
            // status.
            if (planResult == null) {
                LOG.error("decodeRsp invalid resultCode", (int) resultCode);
                return null;
            }

            return new PlanIdRsp(packet, planResult);

        } catch (Exception e) {
            LOG.error("decodeRsp Exception", e);
            return null;
        }
    }
}
