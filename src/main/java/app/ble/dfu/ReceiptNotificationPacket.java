/*
 * Holds a byte count the device reports as received, read from the first four payload bytes.
 */
package app.ble.dfu;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class ReceiptNotificationPacket extends DfuPacket {
  private final long bytesReceived;

  public ReceiptNotificationPacket(@NonNull byte[] rawParams) {
    super(6);
    int offset = 0;
    // Stored as a long, wide enough for any 32-bit unsigned value; fromPacket only builds this
    // packet with four or more bytes.
    this.bytesReceived = ByteUtils.unsignedInt32LE(rawParams[offset++], rawParams[offset++], rawParams[offset++], rawParams[offset++]);
  }

  @Override
  @NonNull
  public String toString() {
    return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived=" + this.bytesReceived + "]";
  }

  public long getBytesReceived() {
    return this.bytesReceived;
  }
}
