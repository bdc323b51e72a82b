/*
 * Plain holder for one decoded blob fragment: an optional blob id, a one-byte sequence number, the
 * last-fragment flag and the payload bytes. The decoders in BlobUtils build it.
 */
package app.transport.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BlobPacket implements Packet {
@Nullable private Integer id;
private final int seq;
private final boolean last;
private final byte[] data;

public BlobPacket(@Nullable Integer id, int seq, boolean last, byte[] data) {
	this.id = id;
	this.seq = seq;
	this.last = last;
	this.data = data;
}
@Override @Nullable public Integer getId() {
	return this.id;
}
@Override @NonNull public byte[] getData() {
	return this.data;
}
@Override public boolean isLast() {
	return last;
}
@Override public int getSeq() {
	return seq;
}
@Override
public String toString() {
	// Shows only the payload length, not its bytes, and leaves out the id.
	return "BBlobPacket [seq=" + seq + " last=" + last + " data=" + data.length + "]";
}
}
