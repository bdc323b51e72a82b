package dtcp.response;

import androidx.annotation.NonNull;

/** A simple packet whose response code indicates whether an operation was successful or not. */
public class ConfigHashPacket extends DtcpResponsePacket {
  public ConfigHashPacket(byte[] bytes, @NonNull ResultCode aResultCode) {
    super(84, aResultCode);
  }

  @NonNull
  @Override
  public String toString() {
    return "DTCPR_ConfigHashPacket [getRspCode()=" + this.getResult() + ']';
  }
}
