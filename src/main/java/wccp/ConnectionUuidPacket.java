/*
 * Holds the WCCP reply to a UUID request as a connection packet of type 98; encode builds that
 * request as the UUID opcode, the connection id's low byte, then the bytes ByteWriter.uuidToBytes
 * produces.
 */
package wccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Represents the response to the WCCP connection UUID request.
 */
public class ConnectionUuidPacket extends ConnectionPacket {

	public ConnectionUuidPacket(@NonNull final ResponseCode rspCode, final int connectionId) {
		super(98, rspCode, connectionId);
	}

	@Nullable
	public static byte[] encode(final int connectionId, @NonNull final UUID uuid) {

		// format is 3 <connection id> <uuid>
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(Opcodes.UUID);
		baos.write((byte)connectionId);
		// The catch only satisfies the IOException declared by OutputStream.write(byte[]); writing
		// to a ByteArrayOutputStream does not fail.
		try {
			baos.write(ByteWriter.uuidToBytes(uuid));
		} catch(final IOException e) {
			e.printStackTrace();
			throw new AssertionError(e.getMessage());
		}
		return baos.toByteArray();
	}

	@NonNull
	@Override
	public String toString() {
		return "WCCPR_ConnectionAppUuidPacket [getRspCode()=" + this.getRspCode() + ", getConnectionId()=" + this.getConnectionId() + "]";
	}
}
