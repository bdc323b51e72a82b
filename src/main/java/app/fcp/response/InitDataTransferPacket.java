/*
 * Handles both sides of the INIT_DATA_TRANSFER exchange. The constructor decodes the device's
 * reply and records whether each optional field was present. The static builder assembles the
 * outgoing request from a firmware size, a mode byte and, when available, identity bytes from a
 * successful ReadDeviceInfoResponsePacket.
 */
package app.fcp.response;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

import java.util.Arrays;

public class InitDataTransferPacket extends ResponsePacket {
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("FCPR_InitDataTansferPacket");

    /**
     * Each Known flag is false when the reply was too short to carry its value; the value then
     * holds a fallback, so check the Known flag first.
     */
    private final boolean supportsEncryption;
    private final boolean supportsEncryptionKnown;
    private final byte bootloaderCommandVersion;
    private final boolean bootloaderCommandVersionKnown;

    /**
     * Fields are read whatever the result code, and only the length is checked. data[2] is
     * compared as a signed byte, so 0x01 gives true but 0x00 and 0x80 (-128) give false. A 2-byte
     * reply falls back to supportsEncryption true, and a reply of 3 bytes or fewer falls back to
     * bootloaderCommandVersion 0.
     */
    public InitDataTransferPacket(@NonNull byte[] data) {
        super(33, data);
        if (data.length > 2) {
            this.supportsEncryption = data[2] > 0;
            this.supportsEncryptionKnown = true;
        } else {
            LOG.error("construct failed to decode supportsEncryption");
            this.supportsEncryption = true;
            this.supportsEncryptionKnown = false;
        }
        if (data.length > 3) {
            this.bootloaderCommandVersion = data[3];
            this.bootloaderCommandVersionKnown = true;
        } else {
            LOG.error("construct failed to decode bootloaderCommandVersion");
            this.bootloaderCommandVersion = 0;
            this.bootloaderCommandVersionKnown = false;
        }
    }

    /**
     * firmwareSize goes into bytes 1-4 low byte first, and only its low 32 bits are kept:
     * 0x00012345 becomes 45 23 01 00. A null or unsuccessful device-info packet gives a 6-byte
     * request. Otherwise bytes 6-13 echo productId, vendorId, hardwareVersion, modelNumber and
     * deviceCapabilities in the order the reply delivered them, for 14 bytes. The copy cuts off
     * buffer bytes 14-19, which are never written.
     */
    public static byte[] buildInitTransferRequest(long firmwareSize, byte v2Mode, ReadDeviceInfoResponsePacket readDeviceInfoPacket) {
        final byte[] packetBytes = new byte[DATA_LENGTH];
        packetBytes[0] = OpCodes.INIT_DATA_TRANSFER;
        packetBytes[1] = (byte) firmwareSize;
        packetBytes[2] = (byte) (firmwareSize >> 8);
        packetBytes[3] = (byte) (firmwareSize >> 16);
        packetBytes[4] = (byte) (firmwareSize >> 24);
        packetBytes[5] = v2Mode;
        int compactedLength;
        if (readDeviceInfoPacket != null && readDeviceInfoPacket.isSuccess()) {
            LOG.info("sendInitTransferRequest add device info", readDeviceInfoPacket);
            packetBytes[6] = readDeviceInfoPacket.getProductId(0);
            packetBytes[7] = readDeviceInfoPacket.getProductId(1);
            packetBytes[8] = readDeviceInfoPacket.getVendorId();
            packetBytes[9] = readDeviceInfoPacket.getHardwareVersion();
            packetBytes[10] = readDeviceInfoPacket.getModelNumber(0);
            packetBytes[11] = readDeviceInfoPacket.getModelNumber(1);
            packetBytes[12] = readDeviceInfoPacket.getDeviceCapabilities(0);
            packetBytes[13] = readDeviceInfoPacket.getDeviceCapabilities(1);
            compactedLength = 14;
        } else {
            compactedLength = 6;
        }
        return Arrays.copyOfRange(packetBytes, 0, compactedLength);
    }

    public byte getBootloaderCommandVersion() {
        return bootloaderCommandVersion;
    }

    public boolean getBootloaderCommandVersionKnown() {
        return bootloaderCommandVersionKnown;
    }

    public boolean getSupportsEncryption() {
        return supportsEncryption;
    }

    public boolean getSupportsEncryptionKnown() {
        return supportsEncryptionKnown;
    }

    @Override
    @NonNull
    public String toString() {
        return "FCPR_InitDataTansferPacket [" +
                "supportsEncryption=" + supportsEncryption +
                ", supportsEncryptionKnown=" + supportsEncryptionKnown +
                ", bootloaderCommandVersionKnown=" + bootloaderCommandVersionKnown +
                ", bootloaderCommandVersion=" + bootloaderCommandVersion +
                ", getRspCode()=" + getResultCode() +
                ']';
    }
}
