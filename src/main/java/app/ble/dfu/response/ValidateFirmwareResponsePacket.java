/*
 * Response to the validate-firmware request; getOpCode returns 4, the request opcode that parse
 * matches at byte 0 to build this class.
 */
package app.ble.dfu.response;

import androidx.annotation.NonNull;

public class ValidateFirmwareResponsePacket extends DfuResponsePacket {

  public ValidateFirmwareResponsePacket(@NonNull byte[] rawParams) {
    super(12, rawParams);
  }

  @Override
  @NonNull
  public String toString() {
    return "DFUCPR_ValidateFirmwarePacket [getRspCode()=" + this.getResponseCode() + "]";
  }

  public static byte getOpCode() {
    return 4;
  }
}
