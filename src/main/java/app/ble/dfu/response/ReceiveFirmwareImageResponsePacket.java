/*
 * Response to the receive-firmware-image request; getOpCode returns 3, the request opcode that
 * parse matches at byte 0 to build this class.
 */
package app.ble.dfu.response;

import androidx.annotation.NonNull;

public class ReceiveFirmwareImageResponsePacket extends DfuResponsePacket {

  public ReceiveFirmwareImageResponsePacket(@NonNull byte[] rawParams) {
    super(9, rawParams);
  }

  @Override
  @NonNull
  public String toString() {
    return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()=" + this.getResponseCode() + "]";
  }

  public static byte getOpCode() {
    return 3;
  }
}
