package dtcp.response;

import androidx.annotation.h0;

/** A simple packet whose response code indicates whether an operation was successful or not. */
public class ConfigHashPacket extends DtcpResponsePacket {
  public ConfigHashPacket(byte[] bytes, @h0 ResultCode aResultCode) {
    super(84, aResultCode);
  }

  @h0
  @Override
  public String toString() {
    return "DTCPR_ConfigHashPacket [getRspCode()=" + this.getResult() + ']';
  }
}
