/*
 * Rebuilds one Blob from a stream of Packets whose sequence numbers must run from 0 upward and
 * wrap after 255. Each packet passing the duplicate and order checks is buffered, and when one
 * flagged last arrives, BlobUtils joins the buffer into a Blob. Subclasses get the results through
 * the abstract and overridable hooks.
 */
package app.transport.blob;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.util2.SafeList;

public abstract class BlobAssembler {
@NonNull private final SafeList<Packet> packets;
private int expectedSeq = 0;
private int lastSeq = -1;

public BlobAssembler() {
	this.packets = new SafeList<>();
}
public void addPacket(@NonNull Packet packet) {
	int seq = packet.getSeq();
	// Only a repeat of the single most recent sequence number counts as a duplicate; the packet is
	// dropped and nothing changes.
	if (seq == lastSeq) {
		Log2.warn(getTag(), "addPacket duplicate sequence rcvd", seq);
		onDuplicate(packet);
		return;
	}
	if (expectedSeq != seq) {
		// Recording the unexpected number makes a resend of it look like a duplicate, while
		// expectedSeq and the buffered packets stay as they were.
		lastSeq = seq;
		Log2.errorArgs(getTag(), "addPacket out-of-sequence expSeq=" + expectedSeq, "actSeq=" + seq);
		onOutOfSequence(packet, expectedSeq);
		return;
	}
	lastSeq = seq;
	packets.add(packet);
	expectedSeq++;
	// Wraps 255 back to 0 so the count matches one-byte sequence fields.
	expectedSeq = expectedSeq & 0xFF;
	boolean last = packet.isLast();
	onPacketAdded(packet, last);
	if (last) {
		Blob blob = BlobUtils.decodeBlobFromPackets(packets);
		// The buffer is emptied whether or not decoding worked, but expectedSeq is not reset, so
		// the next blob continues the numbering.
		packets.clear();
		if (blob != null) {
			onBlob(blob);
		} else {
			Log2.error(getTag(), "addPacket decodeBlobFromPackets FAILED");
			onDecodeFailed();
		}
	}
}
protected abstract void onOutOfSequence(Packet packet, int expectedSeq);

protected abstract void onDecodeFailed();

protected abstract void onBlob(@NonNull Blob blob);

@NonNull	protected abstract String getTag();

protected void onDuplicate(@NonNull Packet packet) {
}
protected void onPacketAdded(@NonNull Packet packet, boolean last) {
}
public int getLastSeq() {
	return lastSeq;
}
public void reset() {
	packets.clear();
	expectedSeq = 0;
	lastSeq = -1;
}
}
