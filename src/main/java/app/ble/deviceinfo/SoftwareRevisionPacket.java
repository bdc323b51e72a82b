/*
 * Wraps a software revision string, either given directly or read from the reader with surrounding
 * whitespace trimmed; both constructors pass 46 to the Packet constructor.
 */
package app.ble.deviceinfo;

import androidx.annotation.NonNull;

import app.packet.Packet;
import app.codec.ByteReader;

public class SoftwareRevisionPacket extends Packet {
  @NonNull
  private final String softwareRevision;

  public SoftwareRevisionPacket(@NonNull ByteReader reader) {
    super(46);
    this.softwareRevision = reader.asString().trim();
  }

  @Override
  @NonNull
  public String toString() {
    return "SoftwareRevisionPacket [" + this.softwareRevision + "]";
  }

  @NonNull
  public String getSoftwareRevision() {
    return this.softwareRevision;
  }

  public SoftwareRevisionPacket(@NonNull String softwareRevision) {
    super(46);
    this.softwareRevision = softwareRevision;
  }
}
