/*
 * Decodes incoming DFU control messages: fromPacket reads a leading opcode byte and builds a
 * response, receipt notification or product-id packet from the remaining bytes. OpCodes lists the
 * opcode values as named constants.
 */
package app.ble.dfu;

import androidx.annotation.Nullable;

import app.packet.Packet;
import app.ble.dfu.response.DfuResponsePacket;
import app.codec.ByteReader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class DfuPacket extends Packet {
  protected static final int NULL_CODE = 0;

  public DfuPacket(int opCode) {
    super(opCode);
  }

  @Nullable
  public static DfuPacket fromPacket(ByteReader packet) {
    DfuPacket dfuPacket = null;
    // Opcode first, then everything after it as parameters; response parsing gets the whole tail,
    // while the other two cases first check that the tail is long enough for their fixed fields.
    int code = packet.readUnsignedByte();
    byte[] bytes = packet.readRemainingBytes();
    switch (code) {
      case 16:
        dfuPacket = DfuResponsePacket.parse(bytes);
        break;
      case 17:
        if (bytes.length >= 4) {
          dfuPacket = new ReceiptNotificationPacket(bytes);
        }
        break;
      case 48:
        if (bytes.length >= 2) {
          dfuPacket = new ProductIdRequestPacket(bytes);
        }
    }

    // Null for any other opcode, for a short payload, or for a response that
    // DfuResponsePacket.parse rejects.
    return dfuPacket;
  }

  public static class OpCodes {
    public static final int START_DFU = 1;
    public static final int INIT_DFU_PARAMS = 2;
    public static final int RECEIVE_FIRMWARE_IMAGE = 3;
    public static final int VALIDATE_FIRMWARE = 4;
    public static final int ACTIVATE_AND_RESET = 5;
    public static final int RESET_SYSTEM = 6;
    public static final int REPORT_RECEIVED_SIZE = 7;
    public static final int RECEIPT_NOTIFICATION_REQUEST = 8;
    public static final int NULL = 0;
    public static final int RECEIPT_NOTIFICATION = 17;
    public static final int RESPONSE_CODE = 16;
    public static final int REQUEST_PRODUCT_ID = 48;
    public static final int REQUEST_PRODUCT_INFO = 49;
    public static final int EXIT_DFU = 50;

    public OpCodes() {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface OpCode {
    }
  }
}
