/*
 * Decodes a product info reply whose length decides how many fields it fills, and builds the
 * one-byte request that asks for it.
 */
package app.ble.dfu4;

import androidx.annotation.NonNull;

public class RequestProductInfoPacket extends Dfu4Packet {
  private final int productId;
  private final int hardwareVersion;
  private final int firmwareMajor;
  private final int firmwareMinor;
  private final int firmwareBuild;
  private final int deviceCapabilities;

  public RequestProductInfoPacket(@NonNull byte[] rawParams) {
    super(15);
    int offset = 0;
    // Two bytes, low byte first: 0x34 then 0x12 gives 0x1234, which is 4660. The hardware version
    // byte after it is sign-extended.
    this.productId = (rawParams[offset++] & 0xFF) | (rawParams[offset++] & 0xFF) << 8;
    this.hardwareVersion = rawParams[offset++];
    // Short payloads carry only the product id and hardware version
    if (rawParams.length >= offset + 5) {
      this.firmwareMajor = rawParams[offset++];
      this.firmwareMinor = rawParams[offset++];
      this.firmwareBuild = rawParams[offset++];
      this.deviceCapabilities = (rawParams[offset++] & 0xFF) | (rawParams[offset++] & 0xFF) << 8;
    } else {
      this.firmwareMajor = 0;
      this.firmwareMinor = 0;
      this.firmwareBuild = 0;
      // With only three to seven bytes, the firmware fields read 0 and capabilities is 65535, all
      // sixteen bits set.
      this.deviceCapabilities = 65535;
    }

  }

  @NonNull
  public static byte[] getRequestBytes() {
    return new byte[]{Dfu4OpCode.REQUEST_PRODUCT_INFO.getValue()};
  }

  public int getHardwareVersion() {
    return this.hardwareVersion;
  }

  public int getProductId() {
    return this.productId;
  }

  @Override
  @NonNull
  public String toString() {
    return "DFU4CP_RequestProductInfoPacket [mProductId=" + this.productId + " mHardwareVersion=" + this.hardwareVersion + " mFirmwareMajor=" + this.firmwareMajor + " mFirmwareMinor=" + this.firmwareMinor + " mFirmwareBuild=" + this.firmwareBuild + " mDeviceCapabilities=" + this.deviceCapabilities + "]";
  }
}
