/*
 * Wraps an ENABLE_DEBUG reply; only the inherited result code is decoded, and getOpCode returns
 * ENABLE_DEBUG (0x0A) as a byte.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

public class EnableDebugPacket extends ResponsePacket {

    public EnableDebugPacket(@NonNull byte[] rest) {
        super(29, rest);
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_EnableDebugPacket [" +
                "successfull()=" + isSuccess() +
                ']';
    }

    public static byte getOpCode() {
        return OpCodes.ENABLE_DEBUG;
    }

}
