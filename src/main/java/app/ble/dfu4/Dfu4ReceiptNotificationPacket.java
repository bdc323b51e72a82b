/*
 * Holds the byte count reported in a receipt notification, read from the first four payload bytes.
 */
package app.ble.dfu4;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class Dfu4ReceiptNotificationPacket extends Dfu4Packet {
  private final long bytesReceived;

  public Dfu4ReceiptNotificationPacket(@NonNull byte[] rawParams) {
    super(13);
    int offset = 0;
    // parse only builds this packet when at least four bytes are present.
    this.bytesReceived = ByteUtils.unsignedInt32LE(rawParams[offset++], rawParams[offset++], rawParams[offset++], rawParams[offset++]);
  }

  @Override
  @NonNull
  public String toString() {
    return "DFU4CP_ReceiptNotificationPacket [mReportedBytesReceived=" + this.bytesReceived + "]";
  }
}
