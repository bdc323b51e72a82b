/*
 * Wraps an ENABLE_JTAG reply; only the result code in byte 1, inherited from ResponsePacket, is
 * decoded.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

public class EnableJtagPacket extends ResponsePacket {

    public EnableJtagPacket(byte[] rest) {
        super(30, rest);
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_EnableJTAGPacket [" +
                "successfull()=" + isSuccess() +
                ']';
    }

}
