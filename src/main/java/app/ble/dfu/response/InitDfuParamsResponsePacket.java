/*
 * Response to the init-DFU-params request; getOpCode returns 2, the request opcode that parse
 * matches at byte 0 to build this class.
 */
package app.ble.dfu.response;

import androidx.annotation.NonNull;

public class InitDfuParamsResponsePacket extends DfuResponsePacket {

  public InitDfuParamsResponsePacket(@NonNull byte[] rawParams) {
    super(8, rawParams);
  }

  @Override
  @NonNull
  public String toString() {
    return "DFUCPR_InitDfuParamsPacket [getRspCode()=" + this.getResponseCode() + "]";
  }

  public static byte getOpCode() {
    return 2;
  }
}
