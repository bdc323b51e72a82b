/*
 * Wraps the manufacturer name as a string, taken either as given or from the reader's string with
 * leading and trailing whitespace trimmed; the given string is stored without trimming.
 */
package app.ble.deviceinfo;

import androidx.annotation.NonNull;

import app.packet.Packet;
import app.codec.ByteReader;

public class ManufacturerNamePacket extends Packet {
  @NonNull
  private final String manufacturerName;

  public ManufacturerNamePacket(@NonNull String manufacturerName) {
    super(42);
    this.manufacturerName = manufacturerName;
  }

  @Override
  @NonNull
  public String toString() {
    return "ManufacturerNamePacket [manufacturerName=" + this.manufacturerName + "]";
  }

  public String getManufacturerName() {
    return this.manufacturerName;
  }

  public ManufacturerNamePacket(@NonNull ByteReader reader) {
    this(reader.asString().trim());
  }
}
