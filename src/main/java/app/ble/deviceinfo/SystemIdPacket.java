/*
 * Keeps every byte left in the reader as the system id and prints them as a decimal array.
 */
package app.ble.deviceinfo;

import androidx.annotation.NonNull;

import app.packet.Packet;
import app.codec.ByteReader;

import java.util.Arrays;

public class SystemIdPacket extends Packet {
  @NonNull
  private final byte[] systemId;

  public SystemIdPacket(@NonNull ByteReader reader) {
    super(47);
    this.systemId = reader.readRemainingBytes();
  }

  @Override
  @NonNull
  public String toString() {
    return "SystemIdPacket [systemId=" + Arrays.toString(this.systemId) + "]";
  }

  @NonNull
  public byte[] getSystemId() {
    // Hands out a copy so callers cannot change the stored id.
    return Arrays.copyOf(this.systemId, this.systemId.length);
  }
}
