/*
 * Wraps an END_TRANSFER reply; toString shows the full ResultCode rather than only a success flag.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

public class EndTransferPacket extends ResponsePacket {

    public EndTransferPacket(byte[] rest) {
        super(31, rest);
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_EndTransferPacket [" +
                "getRspCode()=" + getResultCode() +
                ']';
    }
}
