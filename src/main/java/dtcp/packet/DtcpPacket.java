package dtcp.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.packet.Packet;
import dtcp.response.DtcpResponsePacket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Base class for DTCP packets. A DTCP packet cannot be instantiated directly; instead you need to
 * use the parse() static function.
 */
public abstract class DtcpPacket extends Packet {
  private static final String TAG = "DTCP_Packet";

  protected DtcpPacket(int opCode) {
    super(opCode);
  }

  /**
   * Create a DTCP packet from the bytes read by the given reader.
   *
   * @return null if the DTCP op code is unsupported
   */
  @Nullable
  public static DtcpPacket parse(@NonNull ByteReader reader) {
    int opCode = reader.readUnsignedByte();
    // All remaining bytes are consumed before the switch, even when null is returned.
    byte[] bytes = reader.readRemainingBytes();

    switch (opCode) {
      // REQUEST-tagged data is handed to the DTCPR parser, which reads its own op code and result
      // from these bytes.
      case OpCodes.REQUEST:
        return DtcpResponsePacket.parse(bytes);
      case OpCodes.RESPONSE:
        return new ResponsePacket(bytes);

      // Unknown op codes are logged and yield null; callers must null-check.
      default:
        Log2.error(TAG, "create unexpected DCP op code", opCode);
        return null;
    }
  }

  public static class OpCodes {
    public static final int RESERVED = 0x00;
    public static final int REQUEST = 0x01;
    public static final int RESPONSE = 0x02;

    public static final int INIT_DATA_TRANSFER = 0x03;
    public static final int CODE_5 = 0x05;

    public static final int END_TRANSFER = 0x07;
    public static final int CONFIG_HASH = 0x0A;
    public static final int CODE_12 = 0x0C;
    public static final int CODE_11 = 0x0B;
    public static final int CODE_13 = 0x0D;

    public static final int CODE_255 = 0xFF;

    /**
     * SOURCE retention: the annotation is dropped at compile time and has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OpCodeValue {}
  }
}
