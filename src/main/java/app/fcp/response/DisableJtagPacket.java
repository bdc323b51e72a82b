/*
 * Wraps a DISABLE_JTAG reply; only the result code in byte 1, inherited from ResponsePacket, is
 * decoded.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

public class DisableJtagPacket extends ResponsePacket {

    public DisableJtagPacket(byte[] rest) {
        super(28, rest);
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_DisableJTAGPacket [" +
                "successfull()=" + isSuccess() +
                ']';
    }

}
