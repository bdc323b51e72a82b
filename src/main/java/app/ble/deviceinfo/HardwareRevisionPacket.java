/*
 * Wraps a hardware revision as text, built from a given string, from an int rendered in decimal,
 * or from the reader's string with surrounding whitespace trimmed.
 */
package app.ble.deviceinfo;

import androidx.annotation.NonNull;

import app.packet.Packet;
import app.codec.ByteReader;

public class HardwareRevisionPacket extends Packet {
  @NonNull
  private final String revision;

  public HardwareRevisionPacket(@NonNull String revision) {
    super(38);
    this.revision = revision;
  }

  @Override
  @NonNull
  public String toString() {
    return "HardwareRevisionPacket [" + this.revision + "]";
  }

  @NonNull
  public String getRevision() {
    return this.revision;
  }

  public HardwareRevisionPacket(int revision) {
    this(String.valueOf(revision));
  }

  public HardwareRevisionPacket(@NonNull ByteReader reader) {
    this(reader.asString().trim());
  }
}
