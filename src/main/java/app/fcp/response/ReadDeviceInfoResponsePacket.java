/*
 * Decodes the device's reply to a READ_DEVICE_INFO request into product, vendor, hardware, model,
 * capability and bootloader bytes plus an optional platform byte. getHeaderBytes supplies the
 * fixed three-byte prefix for that request. InitDataTransferPacket.buildInitTransferRequest copies
 * eight of the decoded bytes back out through the getters.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class ReadDeviceInfoResponsePacket extends ResponsePacket {
    private final byte vendorId;
    @NonNull
    private final byte[] productId = new byte[2];
    @NonNull
    private final byte[] modelNumber = new byte[2];
    @NonNull
    private final byte[] deviceCapabilities = new byte[2];
    @NonNull
    private final byte[] bootloaderVersion = new byte[4];
    private final byte hardwareVersion;
    private final byte bluePlatform;

    private static final int MAGIC_ID = 0xfcee;
    private static final byte DEFAULT_VERSION = (byte) 0x02;

    /**
     * On SUCCESS the layout matches ReadDeviceInfoPacket shifted by two, because bytes 0 and 1
     * hold the echoed op code and the result code. At least 14 bytes are needed; a 15th byte
     * supplies bluePlatform, otherwise it is DEFAULT_VERSION (0x02).
     */
    public ReadDeviceInfoResponsePacket(@NonNull byte[] data) {
        super(34, data);

        if (isSuccess()) {
            this.productId[0] = data[2];
            this.productId[1] = data[3];
            this.vendorId = data[4];
            this.hardwareVersion = data[5];
            this.modelNumber[0] = data[6];
            this.modelNumber[1] = data[7];
            this.deviceCapabilities[0] = data[8];
            this.deviceCapabilities[1] = data[9];
            this.bootloaderVersion[0] = data[10];
            this.bootloaderVersion[1] = data[11];
            this.bootloaderVersion[2] = data[12];
            this.bootloaderVersion[3] = data[13];
            if (data.length > 14) {
                this.bluePlatform = data[14];
            } else {
                this.bluePlatform = DEFAULT_VERSION;
            }
        } else {
            // Each final scalar field must be assigned on this path too. After a failed reply
            // every field reads 0, including bluePlatform, which gets 0x02 only on a successful
            // short reply.
            this.productId[0] = 0;
            this.productId[1] = 0;
            this.vendorId = 0;
            this.hardwareVersion = 0;
            this.modelNumber[0] = 0;
            this.modelNumber[1] = 0;
            this.deviceCapabilities[0] = 0;
            this.deviceCapabilities[1] = 0;
            this.bootloaderVersion[0] = 0;
            this.bootloaderVersion[1] = 0;
            this.bootloaderVersion[2] = 0;
            this.bootloaderVersion[3] = 0;
            this.bluePlatform = 0;
        }
    }

    /**
     * Yields 0x20 followed by MAGIC_ID low byte first: (byte) 0xfcee is 0xEE and (byte) (0xfcee >>
     * 8) is 0xFC, giving 20 EE FC.
     */
    @NonNull
    public static byte[] getHeaderBytes() {
        return new byte[]{OpCodes.READ_DEVICE_INFO, (byte) MAGIC_ID, (byte) (MAGIC_ID >> 8)};
    }

    /**
     * The indexed getters take 0 or 1, or 0 to 3 for the bootloader version; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public byte getBootloaderVersion(int i) {
        return this.bootloaderVersion[i];
    }

    public byte getDeviceCapabilities(int i) {
        return this.deviceCapabilities[i];
    }

    public byte getHardwareVersion() {
        return this.hardwareVersion;
    }

    public byte getModelNumber(int i) {
        return this.modelNumber[i];
    }

    public byte getProductId(int i) {
        return this.productId[i];
    }

    public byte getVendorId() {
        return this.vendorId;
    }

    public byte getBluePlatform() {
        return this.bluePlatform;
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_ReadDeviceInfoPacket [" +
                "productId=" + Arrays.toString(productId) +
                ", vendorId=" + vendorId +
                ", hardwareVersion=" + hardwareVersion +
                ", modelNumber=" + Arrays.toString(modelNumber) +
                ", deviceCapabilities=" + Arrays.toString(deviceCapabilities) +
                ", bootloaderVersion=" + Arrays.toString(bootloaderVersion) +
                ", bluePlatform=" + bluePlatform +
                ", successfull()=" + isSuccess() +
                ']';
    }
}
