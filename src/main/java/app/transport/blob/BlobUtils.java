/*
 * Converts between blobs and their wire fragments. Each encoded fragment is a flag byte, an
 * optional id byte, a sequence byte, then payload. The decoders read the id and sequence bytes
 * from a reader and return null on any exception. decodeBlobFromPackets checks that a run of
 * fragments belongs together and joins their payloads.
 */
package app.transport.blob;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.util2.SafeList;

public abstract class BlobUtils {
private static final PrefixLogger LOG = new PrefixLogger("BlobUtils");

/**
 * Accepts the run only if every packet has the first packet's id (both null or equal) and the
 * sequence numbers climb by one from the first packet's number. It returns null when the list is
 * empty, a check fails or an exception is thrown.
 */
@Nullable
public static Blob decodeBlobFromPackets(@NonNull SafeList<? extends Packet> packets) {
	try {
		Encoder writer = new Encoder();
		Integer id = null;
		int expectedSeq = 0;
		Packet first = packets.getFirst();
		if (first == null) {
			LOG.error("decodeBlobFromPackets blobPackets empty");
			return null;
		}
		id = first.getId();
		// The run may start at any number, not only 0.
		expectedSeq = first.getSeq();
		for (Packet packet : packets) {
			Integer nextId = packet.getId();
			if (((nextId == null) && (id != null)) || ((nextId != null) && (id == null)) || ((nextId != null) && !nextId.equals(id))) {
				LOG.error("decodeBlob different ids", nextId, id);
				return null;
			}
			int actSeq = packet.getSeq();
			if (actSeq != expectedSeq) {
				LOG.error("decodeBlob out-of-sequence expSeq=", expectedSeq, "actSeq=", actSeq);
				return null;
			}
			expectedSeq++;
			// Keeps the count in one byte, so after 255 the next expected number is 0.
			expectedSeq = expectedSeq & 0xFF;
			writer.writeBytes(packet.getData());
		}
		return new SimpleBlob(id, writer.toByteArray());
	}
	catch (Exception e) {
		LOG.error("decodeBlob Exception", e.getMessage());
		e.printStackTrace();
		return null;
	}
}
/**
 * A packet counts as last when reader.lastByte() is 0, and then the final remaining byte is left
 * out of the payload: with 3 bytes left after the sequence byte, the data is 2 bytes.
 */
@Nullable
public static Packet decodeBlobPacketStr(@NonNull ByteReader reader, boolean expectId) {
	try {
		Integer id = null;
		if (expectId) {
			id = reader.readUnsignedByte();
		}
		int seq = reader.readUnsignedByte();
		boolean last = reader.lastByte() == 0;
		int length = reader.remaining();
		if (last) {
			length--;
		}
		byte[] data = reader.readBytes(length);
		return new BlobPacket(id, seq, last, data);
	}
	catch (Exception e) {
		LOG.error("decodeBlobPacketStr Exception", e.getMessage());
		e.printStackTrace();
		return null;
	}
}
/**
 * Here the caller supplies the last flag, and every byte after the sequence number is payload.
 */
@Nullable
public static Packet decodeBlobPacket(@NonNull ByteReader reader, boolean expectId, boolean isLast) {
	try {
		Integer id = null;
		if (expectId) {
			id = reader.readUnsignedByte();
		}
		int seq = reader.readUnsignedByte();
		byte[] data = reader.readRemainingBytes();
		return new BlobPacket(id, seq, isLast, data);
	}
	catch (Exception e) {
		LOG.error("decodeBlobPacket Exception", e.getMessage());
		e.printStackTrace();
		return null;
	}
}
/**
 * Uses a fixed maximum packet size of 20 bytes.
 */
public static SafeList<byte[]> encodeBlobToPackets(@NonNull Blob blob, Integer id, int startSeq, int contFlag, int lastFlag) {
	return encodeBytesToPackets(blob.getData(), id, startSeq, contFlag, lastFlag, 20);
}
public static SafeList<byte[]> encodeBlobWithMaxSize(@NonNull Blob blob, @Nullable Integer id, int startSeq, int contFlag, int lastFlag, int maxSize) {
	return encodeBytesToPackets(blob.getData(), id, startSeq, contFlag, lastFlag, maxSize);
}
/**
 * With an id the header is 3 bytes, otherwise 2. For example, maxSize 20 with an id leaves 17 data
 * bytes, so a 40-byte input gives chunks of 17, 17 and 6 with sequence numbers startSeq,
 * startSeq+1 and startSeq+2, each masked to one byte. Empty input, or a maxSize no larger than the
 * header, returns an empty list.
 */
@NonNull @androidx.annotation.AnyThread public static SafeList<byte[]> encodeBytesToPackets(@NonNull byte[] dataBytes, @Nullable Integer id, int startSeq, int contFlag, int lastFlag, int maxSize) {
	ByteReader reader = new ByteReader(dataBytes);
	// header: flag, optional id, sequence
	int headerSize = (id != null) ? 3 : 2;
	int dataMax = maxSize - headerSize;
	if (dataMax <= 0) {
		LOG.error("encodeBlobToPackets invalid maxPacketSize=" + maxSize, "headerLen=" + headerSize);
		return new SafeList<>();
	}
	SafeList<byte[]> packets = new SafeList<>();
	while (reader.remaining() > 0) {
		int length = Math.min(dataMax, reader.remaining());
		byte[] chunk = reader.readBytes(length);
		Encoder writer = new Encoder();
		// This is checked after the chunk is read, so only the chunk that empties the reader gets
		// lastFlag; every earlier one gets contFlag.
		if (reader.remaining() == 0) {
			writer.writeUInt8(lastFlag);
		} else {
			writer.writeUInt8(contFlag);
		}
		if (id != null) {
			writer.writeUInt8(id);
		}
		writer.writeUInt8(startSeq & 0xFF);
		startSeq++;
		writer.writeBytes(chunk);
		packets.add(writer.toByteArray());
	}
	return packets;
}
}
