/*
 * Wraps the reply to RECEIVE_FIRMWARE_IMAGE, decoding only its response code; getOpCode gives the
 * request byte to send.
 */
package cyrovik.packet;

import androidx.annotation.NonNull;

public class ReceiveFirmwareImagePacket extends DfuPacket {
  public ReceiveFirmwareImagePacket(byte[] bytes) {
    super(18, bytes);
  }

  public static byte getOpCode() {
    return Dfu4OpCode.RECEIVE_FIRMWARE_IMAGE.getValue();
  }

  @Override
  @NonNull
  public String toString() {
    return "CYROVIK_RecieveFirmwareImagePacket [getRspCode()=" + this.getResponseCode() + ']';
  }
}
