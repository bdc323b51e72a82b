package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Response: Get Hub Height.
 * <p>Bike's height is reported to ATCP app.</p>
 */
public class GetHubHeightPacket extends ResponsePacket {

	private final int hubHeight;

	protected GetHubHeightPacket(final int connectionId, @NonNull final ByteReader reader) {
		super(254, connectionId);

		// Reads an unsigned 16-bit value after the opcode and connection-id bytes that
		// parseResponse has already consumed.
		this.hubHeight = reader.readUnsignedShort();
	}

	public static byte getOpcode() {
		// The cast keeps only the low 8 bits of the command code.
		return (byte)CommandCode.GET_HUB_HEIGHT.getCode();
	}

	/**
	 * Bike's hub height.
	 */
	public int getHubHeight() {
		return this.hubHeight;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPR_GetHubHeightPacket [" + this.hubHeight + "]";
	}
}
