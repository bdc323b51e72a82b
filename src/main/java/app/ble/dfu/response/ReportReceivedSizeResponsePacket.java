/*
 * Response to the report-received-size request, which on success also carries the image size the
 * device reports.
 */
package app.ble.dfu.response;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class ReportReceivedSizeResponsePacket extends DfuResponsePacket {
  private final long reportedImageSize;

  public ReportReceivedSizeResponsePacket(@NonNull byte[] rawParams) {
    super(10, rawParams);
    // Only a successful reply with six or more bytes has a size at bytes 2 to 5; otherwise the
    // size stays -1.
    if (this.isSuccess() && rawParams.length >= 6) {
      this.reportedImageSize = ByteUtils.unsignedInt32LE(rawParams[2], rawParams[3], rawParams[4], rawParams[5]);
    } else {
      this.reportedImageSize = -1;
    }

  }

  public long getReportedImageSize() {
    return this.reportedImageSize;
  }

  @Override
  @NonNull
  public String toString() {
    return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize=" + this.reportedImageSize + ", getRspCode()=" + this.getResponseCode() + "]";
  }

  public static byte getOpCode() {
    return 7;
  }
}
