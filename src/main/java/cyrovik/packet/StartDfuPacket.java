package cyrovik.packet;

import androidx.annotation.h0;

public class StartDfuPacket extends DfuPacket {
  public StartDfuPacket(byte[] bytes) {
    super(20, bytes);
  }

  @h0
  public static byte[] encode(@h0 RequestOpCode requestOpCode) {
    return new byte[] {
      OpCode.START_DFU.getValue(), requestOpCode.getValue(),
    };
  }

  @h0
  @Override
  public String toString() {
    return "CYROVIK_StartDfuPacket [getRspCode()=" + this.getResponseCode() + ']';
  }
}
