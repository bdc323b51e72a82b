package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Response: Get Zero Tilt Offset.
 * <p>The offset of zero tilt position is reported to ATCP app.</p>
 */
public class GetZeroTiltOffsetPacket extends ResponsePacket {

	private final float zeroTiltOffset;

	protected GetZeroTiltOffsetPacket(final int connectionId, @NonNull final ByteReader reader) {
		super(310, connectionId);

		// Signed hundredths held as a float. For example, a raw 125 gives 1.25.
		this.zeroTiltOffset = reader.readShort() / 100.0f;
	}

	public static byte getOpcode() {
		// The cast keeps only the low byte of the command code.
		return (byte)CommandCode.GET_ZERO_TILT_OFFSET.getCode();
	}

	/**
	 * Offset of zero tilt position.
	 */
	public float getZeroTiltOffset() {
		return this.zeroTiltOffset;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPR_GetZeroTiltOffsetPacket [" + this.zeroTiltOffset + "]";
	}
}
