/*
 * Holds a firmware revision as a display name plus the bank side it was read from; the string
 * constructor keeps the name as given and leaves the side UNKNOWN.
 */
package app.ble.deviceinfo;

import androidx.annotation.NonNull;

import app.packet.Packet;
import app.codec.ByteReader;
import app.firmware.BankSide;
import app.util2.LocaleUtils;

public class FirmwareRevisionPacket extends Packet {
  @NonNull
  private final BankSide side;
  @NonNull
  private final String name;

  public FirmwareRevisionPacket(@NonNull String name) {
    super(37);
    this.side = BankSide.UNKNOWN;
    this.name = name;
  }

  @Override
  @NonNull
  public String toString() {
    return "FirmwareRevisionPacket [name=" + this.name + " location=" + this.side + "]";
  }

  @NonNull
  public BankSide getSide() {
    return this.side;
  }

  @NonNull
  public String getName() {
    return this.name;
  }

  public FirmwareRevisionPacket(@NonNull ByteReader reader) {
    super(37);
    String revision = reader.asString().trim();
    // Leading zeros go first, so the suffix checks and the dot repair below see the stripped text;
    // for example "00.5.B" becomes ".5.B", giving side B_SIDE and name "0.5".
    revision = revision.replaceFirst("^0*", "");
    String lowercase = revision.toLowerCase(LocaleUtils.FALLBACK_LOCALE);
    // A ".a" or ".b" suffix tells which bank the firmware sits in
    if (lowercase.endsWith(".a")) {
      this.side = BankSide.A_SIDE;
    } else if (lowercase.endsWith(".b")) {
      this.side = BankSide.B_SIDE;
    } else {
      this.side = BankSide.UNKNOWN;
    }

    this.name = revision.replaceAll("(?i)\\.a$", "").replaceAll("(?i)\\.b$", "").replaceAll("^\\.", "0.");
  }
}
