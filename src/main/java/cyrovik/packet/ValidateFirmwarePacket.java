/*
 * Wraps the reply to VALIDATE_FIRMWARE, decoding only its response code; getOpCode gives the
 * request byte to send.
 */
package cyrovik.packet;

import androidx.annotation.NonNull;

public class ValidateFirmwarePacket extends DfuPacket {
  public ValidateFirmwarePacket(byte[] bytes) {
    super(21, bytes);
  }

  public static byte getOpCode() {
    return Dfu4OpCode.VALIDATE_FIRMWARE.getValue();
  }

  @Override
  @NonNull
  public String toString() {
    return "CYROVIK_ValidateFirmwarePacket [getRspCode()=" + this.getResponseCode() + ']';
  }
}
