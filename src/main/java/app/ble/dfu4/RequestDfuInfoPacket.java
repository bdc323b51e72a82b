/*
 * Holds the four one-byte bootloader fields of a DFU info reply, and builds the one-byte request
 * asking for it.
 */
package app.ble.dfu4;

import androidx.annotation.NonNull;

public class RequestDfuInfoPacket extends Dfu4Packet {
  private final int bootLoaderVersionNumber;
  private final int bootLoaderVendor;
  private final int bootLoaderDeviceCfg;
  private final int bootLoaderRevision;

  public RequestDfuInfoPacket(@NonNull byte[] rawParams) {
    super(14);
    int offset = 0;
    // Each byte is sign-extended, so a raw 0xC8 is stored as -56; parse ensures the four bytes
    // exist.
    this.bootLoaderVersionNumber = rawParams[offset++];
    this.bootLoaderVendor = rawParams[offset++];
    this.bootLoaderDeviceCfg = rawParams[offset++];
    this.bootLoaderRevision = rawParams[offset++];
  }

  @NonNull
  public static byte[] getRequestBytes() {
    // The request is only the REQUEST_DFU_INFO opcode, 48.
    return new byte[]{Dfu4OpCode.REQUEST_DFU_INFO.getValue()};
  }

  @Override
  @NonNull
  public String toString() {
    return "DFU4CP_RequestDfuInfoPacket [mBootLoaderVersionNumber=" + this.bootLoaderVersionNumber + " mBootLoaderVendor=" + this.bootLoaderVendor + " mBootLoaderDeviceCfg=" + this.bootLoaderDeviceCfg + " mBootLoaderRevision=" + this.bootLoaderRevision + "]";
  }
}
