/*
 * Holds device-info fields read from the payload of a frame whose outer op code is
 * READ_DEVICE_INFO. No result code precedes them, so fields start at offset 0, two bytes earlier
 * than in ReadDeviceInfoResponsePacket.
 */
package app.fcp;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class ReadDeviceInfoPacket extends FcpPacket {

    protected static final byte DEFAULT_VERSION = (byte) 0x02;

    private final byte vendorId;
    private final byte[] productId = new byte[2];
    private final byte[] modelNumber = new byte[2];
    private final byte[] deviceCapabilities = new byte[2];
    private final byte[] bootloaderVersion = new byte[4];
    private final byte hardwareVersion;
    private final byte bluePlatform;

    /**
     * Needs at least 12 bytes, or ArrayIndexOutOfBoundsException is thrown. Offsets are 0-1
     * productId, 2 vendorId, 3 hardwareVersion, 4-5 modelNumber, 6-7 deviceCapabilities and 8-11
     * bootloaderVersion.
     */
    public ReadDeviceInfoPacket(@NonNull byte[] data) {
        super(24);
        this.productId[0] = data[0];
        this.productId[1] = data[1];
        this.vendorId = data[2];
        this.hardwareVersion = data[3];
        this.modelNumber[0] = data[4];
        this.modelNumber[1] = data[5];
        this.deviceCapabilities[0] = data[6];
        this.deviceCapabilities[1] = data[7];
        this.bootloaderVersion[0] = data[8];
        this.bootloaderVersion[1] = data[9];
        this.bootloaderVersion[2] = data[10];
        this.bootloaderVersion[3] = data[11];
        // Byte 12 is optional: a 12-byte payload leaves bluePlatform at DEFAULT_VERSION (0x02),
        // while a 13-byte payload takes data[12].
        if (data.length > 12) {
            this.bluePlatform = data[12];
        } else {
            this.bluePlatform = DEFAULT_VERSION;
        }
    }

    @Override
    @NonNull
    public String toString() {
        return "FCP_ReadDeviceInfoPacket [" +
                "productId=" + Arrays.toString(productId) +
                ", vendorId=" + vendorId +
                ", hardwareVersion=" + hardwareVersion +
                ", modelNumber=" + Arrays.toString(modelNumber) +
                ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) +
                ", bootloaderVersion=" + Arrays.toString(bootloaderVersion) +
                ", bluePlatform=" + bluePlatform +
                ']';
    }
}
