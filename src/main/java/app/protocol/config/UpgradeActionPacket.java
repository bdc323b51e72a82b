/*
 * Encodes and decodes upgrade action packets. A request carries one action code byte after a
 * leading byte 9, and a response adds a success boolean after the code. The decoders start at the
 * action code, so the leading byte must already have been consumed. They have no catch, so any
 * reader exception reaches the caller.
 */
package app.protocol.config;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

/**
 * The private constructor lets only the nested UpgradeActionReq and UpgradeActionRsp extend this
 * class. Both share the stored action code and the type 198 passed to ConfigPacket.
 */
public abstract class UpgradeActionPacket extends ConfigPacket {

    @NonNull
    private static final PrefixLogger log3 = new PrefixLogger("BUpgradeActionPacket");
    
    /**
     * Decode a received (raw) Response packet.
     */
    @NonNull
    public static UpgradeActionRsp decodeRsp(@NonNull ByteReader reader) {
        // Field order matches encodeRsp after its leading byte: the action code as an unsigned
        // byte, then the success flag.
        int upgradeActionCode = reader.readUnsignedByte();
        boolean success = reader.readBoolean();
        return new UpgradeActionRsp(upgradeActionCode, success);
    }
    
    /**
     * Encode a (raw) Request packet.
     */
    @NonNull
    public static byte[] encodeReq(int upgradeActionCode) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(9);
        encoder.writeUInt8(upgradeActionCode);
        return encoder.toByteArray();
    }
    
    /**
     * Encode a (raw) Response packet.
     */
    @NonNull
    public static byte[] encodeRsp(int upgradeActionCode, boolean success) {
        Encoder encoder = new Encoder();
        encoder.writeUInt8(9);
        encoder.writeUInt8(upgradeActionCode);
        encoder.writeBoolean(success);
        return encoder.toByteArray();
    }
    
    /**
     * Decode a received (raw) Request packet. 
     */
    @NonNull
    public static UpgradeActionReq decodeReq(@NonNull ByteReader reader) {
        // A request holds only the action code. Any success byte that follows is left unread in
        // the reader.
        int upgradeActionCode = reader.readUnsignedByte();
        return new UpgradeActionReq(upgradeActionCode);
    }

    private final int upgradeAction;
    
    public int getUpgradeAction() {
        return upgradeAction;
    }

    private UpgradeActionPacket(int upgradeAction) {
        super(198);
        this.upgradeAction = upgradeAction;
    }

    public static class UpgradeActionRsp extends UpgradeActionPacket {
        
        /**
         * Set only from a decoded response or the private constructor, so a request object never
         * carries a success flag.
         */
        private final boolean success;

        public boolean isSuccess() {
            return success;
        }
        
        @Override
        @NonNull
        public String toString() {
            return "BUpgradeActionPacket.Rsp [upgradeAction=" + getUpgradeAction() + ", success=" + success + "]";
        }

        private UpgradeActionRsp(int upgradeAction, boolean success) {
            super(upgradeAction);
            this.success = success;
        }
    }
    
    public static class UpgradeActionReq extends UpgradeActionPacket {
        
        @Override
        @NonNull
        public String toString() {
            return "BUpgradeActionPacket.Req [upgradeAction=" + getUpgradeAction() + "]";
        }

        private UpgradeActionReq(int upgradeAction) {
            super(upgradeAction);
        }

    }
    
}
