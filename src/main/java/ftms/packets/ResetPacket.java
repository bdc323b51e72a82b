/*
 * Represents the reply to a reset request; it carries only the result code and has no payload to
 * read.
 */
package ftms.packets;

import androidx.annotation.NonNull;

public class ResetPacket extends ResponsePacket {

  /**
   * Constructor
   */
  public ResetPacket(int result) {
    super(245, result);
  }

  public static byte getOpCode() {
    return OpCodes.RESET;
  }

  @Override
  @NonNull
  public String toString() {
    return "GCCCPR_ResetPacket []";
  }
}
