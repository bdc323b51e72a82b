/*
 * Wraps the reply to INIT_DFU_PARAMS and builds that request as two bytes: the op code, then one
 * parameter byte.
 */
package cyrovik.packet;

import androidx.annotation.NonNull;

public class InitDfuParamsPacket extends DfuPacket {

  public InitDfuParamsPacket(byte[] bytes) {
    super(16, bytes);
  }

  @NonNull
  public static byte[] encode(byte param) {
    return new byte[] {Dfu4OpCode.INIT_DFU_PARAMS.getValue(), param};
  }

  @NonNull
  @Override
  public String toString() {
    return "CYROVIK_InitDfuParamsPacket [getRspCode()=" + this.getResponseCode() + ']';
  }
}
