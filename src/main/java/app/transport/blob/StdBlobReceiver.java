/*
 * Receives fragments of several blobs at once, keyed by the blob id each packet carries. Each id
 * gets its own Assembler, kept in a SparseArray that is only touched while holding the registry
 * lock. The Assembler's hooks call back into this receiver, and complete() ends a blob: it builds
 * a response if a request id was given, then drops that blob's assembler.
 */
package app.transport.blob;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public abstract class StdBlobReceiver {
@NonNull private static final String TAG = "StdBlobReceiver";
/**
 * When null, sendResponse builds nothing and onResponse is never called.
 */
@Nullable private final Integer requestId;
private final Registry registry = new Registry();

protected StdBlobReceiver() {
	this.requestId = null;
}
protected StdBlobReceiver(int requestId) {
	this.requestId = requestId;
}
/**
 * Reads a one-byte request id, sequence number and status, then treats the rest as custom bytes.
 * It returns null on any exception.
 */
@Nullable public static StdBlobRsp decodeRsp(@NonNull ByteReader reader) {
	try {
		int reqId = reader.readUnsignedByte();
		int seq = reader.readUnsignedByte();
		int status = reader.readUnsignedByte();
		byte[] data = reader.readRemainingBytes();
		return new StdBlobRsp(reqId, seq, status, data);
	}
	catch (Exception e) {
		Log2.errorArgs(TAG, "decodeStdBlobRsp Exception", e.getMessage());
		e.printStackTrace();
		return null;
	}
}
@NonNull protected abstract String getTag();

/**
 * A non-null result completes the blob at once. A null result leaves its assembler registered
 * until the subclass calls complete itself.
 */
@Nullable protected abstract StdBlobResult onBlob(int id, int seq, @NonNull Blob blob);

/**
 * Writes request id, blob id, sequence and status as one byte each, then the custom bytes if there
 * are any.
 */
@NonNull private static byte[] encodeReq(int requestId, int blobId, int seq, int status, @Nullable byte[] data) {
	Encoder writer = new Encoder();
	writer.writeUInt8(requestId);
	writer.writeUInt8(blobId);
	writer.writeUInt8(seq);
	writer.writeUInt8(status);
	if (data != null) {
		writer.writeBytes(data);
	}
	return writer.toByteArray();
}
/**
 * Raw packets here always carry an id byte; the caller decides whether this one is the last.
 */
public boolean addRawPacket(@NonNull ByteReader reader, boolean last) {
	Packet packet = BlobUtils.decodeBlobPacket(reader, true, last);
	if (packet == null) {
		Log2.error(getTag(), "addPacket decodePacketFromRaw FAILED");
		return false;
	}
	return addPacket(packet);
}
public boolean addPacket(@NonNull Packet packet) {
	Integer id = packet.getId();
	if (id == null) {
		Log2.error(getTag(), "addPacket id null");
		return false;
	}
	Assembler assembler;
	// Lookup and creation happen under one lock so packets for a new id share a single assembler.
	// The assembler's own addPacket runs outside the lock.
	synchronized (registry) {
		assembler = registry.assemblers.get(id);
		if (assembler == null) {
			assembler = new Assembler(id);
			registry.assemblers.put(id, assembler);
		}
	}
	assembler.addPacket(packet);
	return true;
}
protected void onPacketReceived(int blobId) {
}
protected void onResponse(@NonNull byte[] response) {
}
/**
 * The response goes out before removal. After removal, a later packet with the same id gets a new
 * assembler that expects sequence 0 again.
 */
@androidx.annotation.CallSuper protected void complete(int blobId, int seq, @NonNull StdBlobResult result) {
	sendResponse(blobId, seq, result);
	synchronized (registry) {
		registry.assemblers.remove(blobId);
	}
}
private void sendResponse(int id, int seq, @NonNull StdBlobResult result) {
	Integer requestId = this.requestId;
	if (requestId != null) {
		byte[] rsp = encodeReq(requestId, id, seq, result.getCode(), result.getCustom());
		onResponse(rsp);
	}
}
private static class Registry {
	@NonNull final SparseArray<Assembler> assemblers = new SparseArray<>();
}
private class Assembler extends BlobAssembler {
	final int id;
	Assembler(int id) {
		this.id = id;
	}
	/**
	 * getLastSeq here is the unexpected number the assembler just recorded.
	 */
	@Override protected final void onOutOfSequence(Packet packet, int expectedSeq) {
		StdBlobReceiver.this.complete(id, getLastSeq(), StdBlobResult.OUT_OF_SEQUENCE);
	}
	@Override protected final void onDecodeFailed() {
		StdBlobReceiver.this.complete(id, getLastSeq(), StdBlobResult.DECODING_ERROR);
	}
	@Override protected void onBlob(@NonNull Blob blob) {
		int seq = getLastSeq();
		try {
			Integer id = blob.getId();
			if ((id == null) || (id != this.id)) {
				Log2.reportError(getTag(), "onBlob unexpected blob id", id, this.id);
				complete(this.id, seq, StdBlobResult.DECODING_ERROR);
			} else {
				StdBlobResult result = StdBlobReceiver.this.onBlob(id, seq, blob);
				if (result != null) {
					complete(id, seq, result);
				}
			}
		}
		catch (Exception e) {
			// Any exception from the subclass's onBlob is answered with DECODING_ERROR, using the
			// assembler's own id.
			Log2.errorArgs(getTag(), "onBlob Exception", e);
			e.printStackTrace();
			complete(id, seq, StdBlobResult.DECODING_ERROR);
		}
	}
	@NonNull
	@Override protected String getTag() {
		return StdBlobReceiver.this.getTag();
	}
	@Override protected void onPacketAdded(@NonNull Packet packet, boolean last) {
		StdBlobReceiver.this.onPacketReceived(id);
	}
}
}
