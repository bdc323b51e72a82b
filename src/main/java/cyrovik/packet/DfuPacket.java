/*
 * Turns a response buffer from the CYROVIK firmware-update link into a typed packet. parse reads
 * the op code from byte 0 and picks one of five subclasses. Each subclass constructor passes a
 * fixed number up to Dfu4Packet and lets this constructor decode byte 1 into a ResponseCode, which
 * isSuccess and getResponseCode then expose.
 */
package cyrovik.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;
import app.ble.dfu4.Dfu4Packet;

/** Base class for CYROVIK packets. */
public abstract class DfuPacket extends Dfu4Packet {
  private static final String TAG = "CYROVIK_Packet";

  protected static final int ZERO = 0;
  protected static final int ONE = 1;
  protected static final int TWO = 2;

  private static final PrefixLogger LOG = new PrefixLogger(TAG);

  private final ResponseCode responseCode;

  @Nullable
  public static DfuPacket parse(@NonNull byte[] buffer) {
    // The buffer must hold at least two bytes, byte 0 here and byte 1 in the constructor, or the
    // array access throws.
    Dfu4OpCode opCode = Dfu4OpCode.fromCode(buffer[0]);

    switch (opCode) {
      case START_DFU:
        return new StartDfuPacket(buffer);

      case INIT_DFU_PARAMS:
        return new InitDfuParamsPacket(buffer);

      case RECEIVE_FIRMWARE_IMAGE:
        return new ReceiveFirmwareImagePacket(buffer);

      case VALIDATE_FIRMWARE:
        return new ValidateFirmwarePacket(buffer);

      case REPORT_RECEIVED_SIZE:
        return new ReportReceivedSizePacket(buffer);

      // Any op code outside the five handled cases is logged and yields null, so callers must
      // check the result.
      default:
        LOG.error("create unexpected FCPR op code", opCode);
        return null;
    }
  }

  public DfuPacket(int opCode, @NonNull byte[] buffer) {
    super(opCode);
    responseCode = ResponseCode.fromCode(buffer[ONE]);
  }

  public boolean isSuccess() {
    return responseCode == ResponseCode.SUCCESS;
  }

  public ResponseCode getResponseCode() {
    return responseCode;
  }

  public enum ResponseCode {
    CRC_ERROR((byte) 0x05),
    INVALID_STATE((byte) 0x02),
    NOT_SUPPORTED((byte) 0x03),
    NULL((byte) 0),
    OPERATION_FAILED((byte) 0x06),
    SIZE_EXCEEDS_LIMIT((byte) 0x04),
    SUCCESS((byte) 0x01),
    UNSPECIFIED_ERROR((byte) 0xFF);

    /**
     * Cached once because values() returns a new array on every call, and fromCode scans it each
     * time.
     */
    private static final ResponseCode[] VALUES = values();

    ResponseCode(int code) {
      this.code = (byte) code;
    }

    private final byte code;

    public static ResponseCode fromCode(byte b) {
      for (ResponseCode e : VALUES) {
        if (e.getCode() == b) {
          return e;
        }
      }

      // A byte matching no constant, for example 0x07, falls back to UNSPECIFIED_ERROR, so
      // isSuccess is false for it.
      return UNSPECIFIED_ERROR;
    }

    public byte getCode() {
      return code;
    }
  }
}
