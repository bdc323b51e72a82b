/*
 * Represents a WCCP ping as a field-less packet of type 142 and supplies fixed ping bytes.
 */
package wccp;

import androidx.annotation.NonNull;

/**
 * Represents a WCCP ping packet.
 */
public class PingPacket extends WccpPacket {

	@NonNull
	private static final byte[] payload = new byte[] {
			// type
			1,
			// opcode
			Opcodes.PING,
			// payload
			ConnectionPacket.ResponseCode.SUCCESS.getValue()
	};

	public PingPacket() {
		super(142);
	}

	/**
	 * Returns the shared static array itself, so a caller that changes it changes every later
	 * ping.
	 */
	public static byte[] getPayload() {
		return payload;
	}

	@NonNull
	@Override
	public String toString() {
		return "WCCP_PingPacket []";
	}
}
