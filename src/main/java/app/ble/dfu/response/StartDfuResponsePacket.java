/*
 * Response to the start-DFU request; getOpCode returns 1, the request opcode parse matches at byte
 * 0 to build this class.
 */
package app.ble.dfu.response;

import androidx.annotation.NonNull;

public class StartDfuResponsePacket extends DfuResponsePacket {

  public StartDfuResponsePacket(@NonNull byte[] rawParams) {
    super(11, rawParams);
  }

  @Override
  @NonNull
  public String toString() {
    return "DFUCPR_StartDfuPacket [getRspCode()=" + this.getResponseCode() + "]";
  }

  public static byte getOpCode() {
    return 1;
  }
}
