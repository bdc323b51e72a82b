/*
 * Wraps a GO_TO_DFU_MODE reply (op code 0x80); only the result code inherited from ResponsePacket
 * is decoded.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

public class GoToDfuModePacket extends ResponsePacket {

    public GoToDfuModePacket(byte[] rest) {
        super(32, rest);
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_GoToDfuModePacket [" +
                "successfull()=" + isSuccess() +
                ']';
    }

}
