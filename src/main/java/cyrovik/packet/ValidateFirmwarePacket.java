package cyrovik.packet;

import androidx.annotation.h0;

public class ValidateFirmwarePacket extends DfuPacket {
  /**
   * Response to firmware validation; 21 is the id passed to Packet.
   */
  public ValidateFirmwarePacket(byte[] bytes) {
    super(21, bytes);
  }

  public static byte getOpCode() {
    return OpCode.VALIDATE_FIRMWARE.getValue();
  }

  @Override
  @h0
  public String toString() {
    return "CYROVIK_ValidateFirmwarePacket [getRspCode()=" + this.getResponseCode() + ']';
  }
}
