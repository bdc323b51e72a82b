/*
 * Decodes the payload of a DTCP REQUEST packet into a typed response. Byte 0 selects
 * InitDataTransferPacket, EndTransferPacket or ConfigHashPacket. Byte 1 becomes a ResultCode that
 * the subclass passes back to this constructor, and isSuccess compares it with SUCCESS.
 */
package dtcp.response;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import dtcp.packet.DtcpPacket;

/** A simple packet whose response code indicates whether an operation was successful or not. */
public abstract class DtcpResponsePacket extends DtcpPacket {
  @NonNull private static final String TAG = "DTCPR_Packet";

  private static final int ZERO = 0;
  private static final int ONE = 1;

  private final @NonNull ResultCode result;

  /**
   * Create a DTCPR packet from the given bytes.
   *
   * @return null if the DTCP op code is unsupported
   */
  public static @Nullable DtcpResponsePacket parse(byte[] bytes) {
    // Both bytes are read before the switch, so even an unknown op code needs a two-byte array or
    // the index throws.
    byte opCode = bytes[ZERO];
    ResultCode resultCode = ResultCode.fromCode(bytes[ONE]);

    // The byte is widened to int for each case; the three handled values are small positives, so
    // sign extension does not change the match.
    switch (opCode) {
      case DtcpPacket.OpCodes.INIT_DATA_TRANSFER:
        return new InitDataTransferPacket(bytes, resultCode);
      case DtcpPacket.OpCodes.END_TRANSFER:
        return new EndTransferPacket(bytes, resultCode);
      case DtcpPacket.OpCodes.CONFIG_HASH:
        return new ConfigHashPacket(bytes, resultCode);

      // Op codes listed in OpCodes but not handled here, such as CODE_5, also end up logged and
      // returning null.
      default:
        Log2.error(TAG, "create unexpected DTCP op code", (int) opCode);
        return null;
    }
  }

  protected DtcpResponsePacket(int opCode, @NonNull ResultCode result) {
    super(opCode);
    this.result = result;
  }

  /** @return the response code of this packet. */
  public @NonNull ResultCode getResult() {
    return result;
  }

  public boolean isSuccess() {
    return this.result == ResultCode.SUCCESS;
  }

  /** DTCPR response code values. */
  enum ResultCode {
    RESERVED((byte) 0x0),
    SUCCESS((byte) 0x1),
    UNSPECIFIED_ERROR((byte) 0x2),
    INIT_DATA_TRANSFER_FAILED((byte) 0x3),
    WRONG_STATE((byte) 0x4),
    OPCODE_NOT_SUPPORTED((byte) 0x5),
    NOT_READY((byte) 0x6),
    ENABLE_DEBUG_FAILED((byte) 0x7);

    private final byte code;
    private static final SparseArray<ResultCode> CODES = new SparseArray<>();

    ResultCode(int value) {
      this.code = (byte) value;
    }

    static {
      // Filled once when the enum loads, keyed by each code widened to int; all eight codes lie
      // between 0 and 7.
      for (ResultCode resultCode : values()) {
        CODES.put(resultCode.getCode(), resultCode);
      }
    }

    public static @NonNull ResultCode fromCode(byte code) {
      ResultCode result = CODES.get(code);
      // An unknown byte, for example 0x08, maps to UNSPECIFIED_ERROR instead of null, keeping the
      // result field non-null.
      return (result != null) ? result : UNSPECIFIED_ERROR;
    }

    public byte getCode() {
      return code;
    }
  }
}
