/*
 * Wraps the INIT_DATA_TRANSFER reply and builds the seven-byte request that announces a data
 * block.
 */
package dtcp.response;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class InitDataTransferPacket extends DtcpResponsePacket {

  public InitDataTransferPacket(byte[] bytes, @NonNull ResultCode aResultCode) {
    super(85, aResultCode);
  }

  public static byte[] encodeInitData(@NonNull byte[] data) {
    int checksum = ByteUtils.crc16(data);
    // Op code, 1, data length low then high byte, CRC-16 low then high byte, 2; e.g. 300 bytes
    // (0x012C) gives length bytes 0x2C, 0x01, and lengths above 65535 are truncated.
    byte[] result =
        new byte[] {
          OpCodes.INIT_DATA_TRANSFER,
          1,
          (byte) (data.length & 0xFF),
          (byte) ((data.length >> 8) & 0xFF),
          (byte) (checksum & 0xFF),
          (byte) ((checksum >> 8) & 0x00FF),
          2
        };

    assert result.length == 7;

    return result;
  }

  @NonNull
  @Override
  public String toString() {
    return "DTCPR_InitDataTransferPacket [getRspCode()=" + this.getResult() + ']';
  }
}
