/*
 * Decodes messages for a second DFU control protocol: parse maps the leading byte to a Dfu4OpCode
 * and builds a response, receipt notification, DFU info or product info packet from the remaining
 * bytes. RequestOpCode and Dfu4OpCode hold byte values with lookups from raw codes.
 */
package app.ble.dfu4;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.packet.Packet;
import cyrovik.packet.DfuPacket;
import app.codec.ByteReader;
import app.log.PrefixLogger;

public abstract class Dfu4Packet extends Packet {
  @NonNull
  private static final PrefixLogger log = new PrefixLogger("DFU4CP_Packet");

  public Dfu4Packet(int opCode) {
    super(opCode);
  }

  @Nullable
  public static Dfu4Packet parse(@NonNull ByteReader reader) {
    int rawCode = reader.readUnsignedByte();
    // fromCode maps unknown codes to NULL, which matches no case below, so parse then returns null
    // without logging.
    Dfu4OpCode opCode = Dfu4OpCode.fromCode(rawCode);
    if (opCode == null) {
      log.error("create invalid opCode", rawCode);
      return null;
    }
    // Everything after the opcode is handed over as parameters; each reply type below checks its
    // minimum length first, four bytes for receipt and DFU info, three for product info, and logs
    // the raw code when the payload is short.
    byte[] rawParams = reader.readRemainingBytes();
    Dfu4Packet dfu4Packet = null;
    switch (opCode) {
      case RESPONSE_CODE:
        // Response codes are parsed by cyrovik.packet.DfuPacket rather than this package's
        // DfuPacket.
        dfu4Packet = DfuPacket.parse(rawParams);
        break;
      case RECEIPT_NOTIFICATION:
        if (rawParams.length >= 4) {
          dfu4Packet = new Dfu4ReceiptNotificationPacket(rawParams);
        } else {
          log.error("create short payload", rawCode);
        }
        break;
      case REQUEST_DFU_INFO:
        if (rawParams.length >= 4) {
          dfu4Packet = new RequestDfuInfoPacket(rawParams);
        } else {
          log.error("create short payload", rawCode);
        }
        break;
      case REQUEST_PRODUCT_INFO:
        if (rawParams.length >= 3) {
          dfu4Packet = new RequestProductInfoPacket(rawParams);
        } else {
          log.error("create short payload", rawCode);
        }
    }

    return dfu4Packet;
  }

  public enum RequestOpCode {
    NULL(0),
    REQ_OP_CODE_SD(1),
    REQ_OP_CODE_BL(2),
    REQ_OP_CODE_SD_AND_BL(3),
    REQ_OP_CODE_APP(4);

    /**
     * Cached so lookups do not copy the values() array each time.
     */
    @NonNull
    private static final RequestOpCode[] VALUES = values();
    private final byte value;

    RequestOpCode(int value) {
      this.value = (byte) value;
    }

    public static RequestOpCode fromCode(int code) {
      // Each value is stored as a byte and compared against the int code after widening; codes
      // matching no constant give NULL.
      for (RequestOpCode requestOpCode : VALUES) {
        if (requestOpCode.getValue() == code) {
          return requestOpCode;
        }
      }

      return NULL;
    }

    public byte getValue() {
      return this.value;
    }
  }

  public enum Dfu4OpCode {
    ACTIVATE_AND_RESET(5),
    EXIT_DFU(50),
    INIT_DFU_PARAMS(2),
    NULL(0),
    RECEIPT_NOTIFICATION(17),
    RECEIPT_NOTIFICATION_REQUEST(8),
    RECEIVE_FIRMWARE_IMAGE(3),
    REPORT_RECEIVED_SIZE(7),
    REQUEST_DFU_INFO(48),
    REQUEST_PRODUCT_INFO(49),
    RESET_SYSTEM(6),
    RESPONSE_CODE(16),
    START_DFU(1),
    VALIDATE_FIRMWARE(4);

    @NonNull
    private static final Dfu4OpCode[] VALUES = values();
    private final byte value;

    Dfu4OpCode(int value) {
      this.value = (byte) value;
    }

    public static Dfu4OpCode fromCode(int code) {
      for (Dfu4OpCode dfu4OpCode : VALUES) {
        if (dfu4OpCode.getValue() == code) {
          return dfu4OpCode;
        }
      }

      return NULL;
    }

    public byte getValue() {
      return this.value;
    }
  }
}
