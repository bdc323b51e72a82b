/*
 * Wraps a serial number as text; the long constructor renders the number in decimal, and the
 * reader constructor trims surrounding whitespace from the decoded string before storing it.
 */
package app.ble.deviceinfo;

import androidx.annotation.NonNull;

import app.packet.Packet;
import app.codec.ByteReader;

public class SerialNumberPacket extends Packet {
  @NonNull
  private final String serialNumber;

  public SerialNumberPacket(@NonNull String serialNumber) {
    super(45);
    this.serialNumber = serialNumber;
  }

  @Override
  @NonNull
  public String toString() {
    return "SerialNumberPacket [" + this.serialNumber + "]";
  }

  @NonNull
  public String getSerialNumber() {
    return this.serialNumber;
  }

  public SerialNumberPacket(long serialNumber) {
    this(String.valueOf(serialNumber));
  }

  public SerialNumberPacket(@NonNull ByteReader reader) {
    this(reader.asString().trim());
  }
}
