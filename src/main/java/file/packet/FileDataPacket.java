package file.packet;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.packet.Packet;

import java.util.Arrays;

public class FileDataPacket extends Packet {

  private final @NonNull byte[] data;

  /**
   * Parse the contents of the buffer relative to its contents and fields in this object, such that
   * we can read FD packets.
   *
   * @param byteReader ByteReader providing data
   */
  public FileDataPacket(@NonNull final ByteReader byteReader) {
    super(48);
    // Everything left in the reader is the payload; it may be empty.
    data = byteReader.readRemainingBytes();
  }

  /**
   * Returns the stored array itself, so changes by the caller show up in this packet.
   */
  public @NonNull byte[] getData() {
    return data;
  }

  /** @return a String representation of the object. */
  @Override
  public @NonNull String toString() {
    return "FD_Packet [" + "data=" + Arrays.toString(data) + ']';
  }
}
