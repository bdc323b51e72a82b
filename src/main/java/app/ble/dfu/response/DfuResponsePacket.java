/*
 * Decodes DFU response payloads whose first byte names the request being answered and whose second
 * byte is a status. parse picks the subclass for that request; the shared constructor turns the
 * status into a ResponseCode that isSuccess checks.
 */
package app.ble.dfu.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.dfu.DfuPacket;
import app.log.PrefixLogger;

public abstract class DfuResponsePacket extends DfuPacket {
  protected static final int FLAG_ZERO = 0;
  protected static final int FLAG_ONE = 1;
  protected static final int FLAG_TWO = 2;

  @NonNull
  private static final PrefixLogger log = new PrefixLogger("DFUCPR_Packet");

  @NonNull
  private final ResponseCode responseCode;

  public DfuResponsePacket(int opCode, @NonNull byte[] rawParams) {
    super(opCode);
    // Index 1 holds the status; parse guarantees at least two bytes before any subclass is built.
    this.responseCode = ResponseCode.fromCode(rawParams[1]);
  }

  @Nullable
  public static DfuResponsePacket parse(byte[] rawParams) {
    DfuResponsePacket dfuResponse = null;
    // Payloads under two bytes cannot hold both the request opcode and the status.
    if (rawParams.length < 2) {
      log.error("create short FCPR payload", rawParams.length);
      return null;
    }
    byte opCode = rawParams[0];
    switch (opCode) {
      case 1:
        dfuResponse = new StartDfuResponsePacket(rawParams);
        break;
      case 2:
        dfuResponse = new InitDfuParamsResponsePacket(rawParams);
        break;
      case 3:
        dfuResponse = new ReceiveFirmwareImageResponsePacket(rawParams);
        break;
      case 4:
        dfuResponse = new ValidateFirmwareResponsePacket(rawParams);
        break;
      case 7:
        dfuResponse = new ReportReceivedSizeResponsePacket(rawParams);
        break;
      default:
        // Unknown request opcodes are logged and leave the result null.
        log.error("create unexpected FCPR op code", (int) opCode);
    }

    return dfuResponse;
  }

  @NonNull
  public ResponseCode getResponseCode() {
    return this.responseCode;
  }

  public boolean isSuccess() {
    return this.responseCode == ResponseCode.SUCCESS;
  }

  public enum ResponseCode {
    CRC_ERROR(5),
    INVALID_STATE(2),
    NOT_SUPPORTED(3),
    NULL(0),
    OPERATION_FAILED(6),
    SIZE_EXCEEDS_LIMIT(4),
    SUCCESS(1),
    UNSPECIFIED_ERROR(255);

    /**
     * Cached once because values() returns a fresh array on every call.
     */
    private static final ResponseCode[] VALUES = values();
    private final byte code;

    ResponseCode(int code) {
      this.code = (byte) code;
    }

    @NonNull
    public static ResponseCode fromCode(byte code) {
      // Compares as bytes, so UNSPECIFIED_ERROR's 255 is stored as -1 and matches a raw 0xFF; any
      // unlisted status also ends as UNSPECIFIED_ERROR.
      for (ResponseCode responseCode : VALUES) {
        if (responseCode.getCode() == code) {
          return responseCode;
        }
      }

      return UNSPECIFIED_ERROR;
    }

    public byte getCode() {
      return this.code;
    }
  }
}
