/*
 * Wraps the reply to START_DFU and builds the request as two bytes: the START_DFU op code followed
 * by the chosen RequestOpCode value.
 */
package cyrovik.packet;

import androidx.annotation.NonNull;

public class StartDfuPacket extends DfuPacket {
  public StartDfuPacket(byte[] bytes) {
    super(20, bytes);
  }

  @NonNull
  public static byte[] encode(@NonNull RequestOpCode requestOpCode) {
    return new byte[] {
      Dfu4OpCode.START_DFU.getValue(), requestOpCode.getValue(),
    };
  }

  @NonNull
  @Override
  public String toString() {
    return "CYROVIK_StartDfuPacket [getRspCode()=" + this.getResponseCode() + ']';
  }
}
