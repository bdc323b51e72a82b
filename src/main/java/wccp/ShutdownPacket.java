/*
 * Represents a WCCP shutdown as a field-less packet of type 143; only code in this package can
 * construct it.
 */
package wccp;

import androidx.annotation.NonNull;

/**
 * Represents a WCCP shutdown packet.
 */

public class ShutdownPacket extends WccpPacket {

	ShutdownPacket() {
		super(143);
	}

	public static byte getOpcode() {
		return Opcodes.SHUTDOWN;
	}

	@NonNull
	@Override
	public String toString() {
		return "WCCPR_ShutdownPacket []";
	}
}
