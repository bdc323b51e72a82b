/*
 * Wraps a DISABLE_DEBUG reply, whose only content is the result code in byte 1 inherited from
 * ResponsePacket; toString reports whether it was SUCCESS.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

public class DisableDebugPacket extends ResponsePacket {

    public DisableDebugPacket(@NonNull byte[] rest) {
        super(27, rest);
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_DisableDebugPacket [" +
                "successfull()=" + isSuccess() +
                ']';
    }

    public static byte getOpCode() {
        return OpCodes.DISABLE_DEBUG;
    }

}
