/*
 * Decodes a BOOTLOAD_VERSION reply into four single-byte version fields, keeping them only when
 * the device reported SUCCESS.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

public class BootloadVersionPacket extends ResponsePacket {
    private byte tiBslApiVersion;
    private byte memoryMap;
    private byte command;
    private byte bootLoader;

    public BootloadVersionPacket(@NonNull byte[] rest) {
        super(26, rest);
        // rest[0] is the echoed op code and rest[1] the result code, so fields start at index 2. A
        // successful reply needs at least 6 bytes; on any other result all four fields stay 0.
        if (isSuccess()) {
            this.tiBslApiVersion = rest[2];
            this.memoryMap = rest[3];
            this.command = rest[4];
            this.bootLoader = rest[5];
        } else {
            this.tiBslApiVersion = 0;
            this.memoryMap = 0;
            this.command = 0;
            this.bootLoader = 0;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_BootloadVersionPacket [" +
                "ti_bsl_api=" + tiBslApiVersion +
                ", memory_map=" + memoryMap +
                ", command=" + command +
                ", boot_loader=" + bootLoader +
                ", getRspCode()=" + getResultCode() +
                ']';
    }

    /**
     * 0x0B is a compile-time constant within byte range, so it narrows from int to byte without a
     * cast.
     */
    public static byte getOpCode() {
        return OpCodes.BOOTLOAD_VERSION;
    }
}
