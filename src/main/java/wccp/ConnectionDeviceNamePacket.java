/*
 * Holds the WCCP reply to a device-name request as a connection packet of type 100; encode builds
 * the request as the DEVICE_NAME opcode, the connection id, then the name cut to 18 characters.
 */
package wccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents the response to the WCCP connection device name request.
 */
public class ConnectionDeviceNamePacket extends ConnectionPacket {

	public ConnectionDeviceNamePacket(@NonNull final ResponseCode rspCode, final int connectionId) {
		super(100, rspCode, connectionId);
	}

	@Nullable
	public static byte[] encode(final int connectionId, @NonNull final String deviceName) {

		// format is 4 <connection id> <device name>
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(Opcodes.DEVICE_NAME);
		// The cast keeps only the low 8 bits, so an id of 300 is written as 44.
		baos.write((byte)connectionId);
		final String safeName = (deviceName.length() > 18) ? deviceName.substring(0, 18) : deviceName;
		// Writes to a ByteArrayOutputStream do not fail; the catch exists only because
		// OutputStream.write(byte[]) declares IOException.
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
		return "WCCPR_ConnectionDeviceNamePacket [getRspCode()=" + this.getRspCode() + ", getConnectionId()=" + this.getConnectionId() + "]";
	}
}
