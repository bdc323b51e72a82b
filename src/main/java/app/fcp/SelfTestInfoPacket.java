/*
 * Represents a SELF_TEST_INFO frame as a packet of type 25 with no fields; its payload bytes are
 * not kept.
 */
package app.fcp;

import androidx.annotation.NonNull;

public class SelfTestInfoPacket extends FcpPacket {

    public SelfTestInfoPacket(byte[] rest) {
        super(25);
    }

    @Override
    @NonNull
    public String toString() {
        return "FCP_SelfTestInfoPacket []";
    }

}
