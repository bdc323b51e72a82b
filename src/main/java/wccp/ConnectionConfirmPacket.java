/*
 * Holds the WCCP reply to a confirm request as a connection packet of type 99; getOpcode builds
 * that two-byte request, CONFIRM followed by the connection id cut to its low 8 bits.
 */
package wccp;

import androidx.annotation.NonNull;

/**
 * Represents the response to the WCCP connection confirm request.
 */
public class ConnectionConfirmPacket extends ConnectionPacket {

	public ConnectionConfirmPacket(@NonNull final ResponseCode rspCode, final int connectionId) {
		super(99, rspCode, connectionId);
	}

	public static byte[] getOpcode(final int connectionId) {

		return new byte[] { Opcodes.CONFIRM, (byte)connectionId};
	}

	@NonNull
	@Override
	public String toString() {
		return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + this.getRspCode() + ", getConnectionId()=" + this.getConnectionId() + "]";
	}
}
