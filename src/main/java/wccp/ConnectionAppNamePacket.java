/*
 * Holds the WCCP reply to an app-name request as a connection packet of type 97; encode builds the
 * request bytes, which are the APP_NAME opcode, the connection id, then the name.
 */
package wccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents the response to the WCCP connection app name request.
 */
public class ConnectionAppNamePacket extends ConnectionPacket {

	public ConnectionAppNamePacket(@NonNull final ResponseCode rspCode, final int connectionId) {
		super(97, rspCode, connectionId);
	}

	@Nullable
	public static byte[] encode(final int connectionId, @NonNull final String appName) {

		// format is 5 <connection id> <app name>
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(Opcodes.APP_NAME);
		baos.write((byte)connectionId);
		// Truncation counts characters, not bytes: a 20-character ASCII name keeps 18 characters
		// and gives a 20-byte request, while non-ASCII text can encode to more than 18 bytes.
		final String safeName = (appName.length() > 18) ? appName.substring(0, 18) : appName;
		try {
			baos.write(safeName.getBytes());
		} catch(final IOException e) {
			e.printStackTrace();
			throw new AssertionError(e.getMessage());
		}
		return baos.toByteArray();
	}

	@NonNull
	@Override
	public String toString() {
		return "WCCPR_ConnectionAppNamePacket [getRspCode()=" + this.getRspCode() + ", getConnectionId()=" + this.getConnectionId() + "]";
	}
}
