package wccp;

import androidx.annotation.h0;

/**
 * Represents the response to the WCCP connection confirm request.
 */
public class ConnectionConfirmPacket extends ConnectionPacket {

	public ConnectionConfirmPacket(@h0 final ResponseCode rspCode, final int connectionId) {
		super(99, rspCode, connectionId);
	}

	/**
	 * Returns a two-byte request: the CONFIRM opcode (0x06) followed by the low byte of the
	 * connection id.
	 */
	public static byte[] getOpcode(final int connectionId) {

		return new byte[] { Opcodes.CONFIRM, (byte)connectionId};
	}

	@h0
	@Override
	public String toString() {
		return "WCCPR_ConnectionConfirmPacket [getRspCode()=" + this.getRspCode() + ", getConnectionId()=" + this.getConnectionId() + "]";
	}
}
