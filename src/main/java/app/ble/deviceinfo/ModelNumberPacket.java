/*
 * Wraps a model number as text, taken as given, from an int rendered in decimal such as 42
 * becoming "42", or from the reader's string after trimming whitespace.
 */
package app.ble.deviceinfo;

import androidx.annotation.NonNull;

import app.packet.Packet;
import app.codec.ByteReader;

public class ModelNumberPacket extends Packet {
  @NonNull
  private final String modelNumber;

  public ModelNumberPacket(@NonNull String modelNumber) {
    super(43);
    this.modelNumber = modelNumber;
  }

  @Override
  @NonNull
  public String toString() {
    return "ModelNumberPacket [modelNumber=" + this.modelNumber + "]";
  }

  @NonNull
  public String getModelNumber() {
    return this.modelNumber;
  }

  public ModelNumberPacket(int modelNumber) {
    this(String.valueOf(modelNumber));
  }

  public ModelNumberPacket(@NonNull ByteReader reader) {
    this(reader.asString().trim());
  }
}
