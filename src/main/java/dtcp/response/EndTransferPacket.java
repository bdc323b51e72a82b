/*
 * Wraps the END_TRANSFER reply and builds the matching request that carries a transfer size.
 */
package dtcp.response;

import androidx.annotation.NonNull;

public class EndTransferPacket extends DtcpResponsePacket {

  public EndTransferPacket(byte[] bytes, @NonNull ResultCode aResultCode) {
    super(86, aResultCode);
  }

  @NonNull
  @Override
  public String toString() {
    return "DTCPR_EndTransferPacket [getRspCode()=" + this.getResult() + ']';
  }

  public static byte[] encodeTransferSize(int aTransferSize) {
    // Op code 7, then the low 16 bits of the size, low byte first; e.g. 1000 (0x03E8) gives {7,
    // 0xE8, 0x03}, and higher bits are dropped.
    return new byte[] {7, (byte) aTransferSize, (byte) (aTransferSize >> 8)};
  }
}
