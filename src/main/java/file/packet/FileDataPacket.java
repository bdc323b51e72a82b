package file.packet;

import androidx.annotation.h0;

import app.codec.ByteReader;
import app.packet.Packet;

import java.util.Arrays;

public class FileDataPacket extends Packet {

  private final @h0 byte[] data;

  /**
   * Parse the contents of the buffer relative to its contents and fields in this object, such that
   * we can read FD packets.
   *
   * @param byteReader ByteReader providing data
   */
  public FileDataPacket(@h0 final ByteReader byteReader) {
    super(48);
    // Everything left in the reader is the payload; it may be empty.
    data = byteReader.readRemainingBytes();
  }

  /**
   * Returns the stored array itself, so changes by the caller show up in this packet.
   */
  public @h0 byte[] getData() {
    return data;
  }

  /** @return a String representation of the object. */
  @Override
  public @h0 String toString() {
    return "FD_Packet [" + "data=" + Arrays.toString(data) + ']';
  }
}
