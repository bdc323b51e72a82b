/*
 * Wraps the reply that reports how many image bytes the device has received, decoding a size from
 * bytes 2 to 5 when the response code is SUCCESS.
 */
package cyrovik.packet;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class ReportReceivedSizePacket extends DfuPacket {
  /**
   * A long holds the full unsigned 32-bit range; -1 marks a failed reply.
   */
  private final long reportedImageSize;

  public ReportReceivedSizePacket(byte[] bytes) {
    super(19, bytes);
    // The size is read only on success, so a failed reply needs just two bytes while a successful
    // one needs six.
    if (isSuccess()) {
      this.reportedImageSize =
          ByteUtils.unsignedInt32LE(bytes[TWO], bytes[TWO + 1], bytes[TWO + 2], bytes[TWO + 3]);
    } else {
      this.reportedImageSize = -1L;
    }
  }

  public static byte getOpCode() {
    return Dfu4OpCode.REPORT_RECEIVED_SIZE.getValue();
  }

  public long getReportedImageSize() {
    return this.reportedImageSize;
  }

  @Override
  @NonNull
  public String toString() {
    return "CYROVIK_ReportReceivedSizePacket [mReportedImageSize="
        + this.reportedImageSize
        + ", getRspCode()="
        + this.getResponseCode()
        + ']';
  }
}
