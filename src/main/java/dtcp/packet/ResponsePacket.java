/*
 * Holds the sequence number of a DTCP RESPONSE packet: DtcpPacket.parse passes the bytes after the
 * op code, and byte 0 becomes 0 to 255.
 */
package dtcp.packet;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;

public class ResponsePacket extends DtcpPacket {
  private final int sequence;

  public ResponsePacket(@NonNull byte[] data) {
    super(87);
    sequence = ByteUtils.unsignedByte(data[0]);
  }

  public int getSequence() {
    return sequence;
  }

  /** @return a String representation of the object. */
  @Override
  @NonNull
  public String toString() {
    return "DTCP_PacketResponsePacket [sequence=" + sequence + ']';
  }
}
