package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Response: Get Target Tilt.
 * <p>Target tilt of the bike is reported to ATCP app.</p>
 */
public class GetTargetTiltPacket extends ResponsePacket {

	private final double targetTilt;

	protected GetTargetTiltPacket(final int connectionId, @NonNull final ByteReader reader) {
		super(258, connectionId);

		// Signed hundredths. For example, a raw 450 gives 4.5.
		this.targetTilt = reader.readShort() / 100.0;
	}

	public static byte getOpcode() {
		// Narrowed to one byte for the outgoing request.
		return (byte)CommandCode.GET_TARGET_TILT.getCode();
	}

	/**
	 * Bike's target tilt.
	 */
	public double getTargetTilt() {
		return this.targetTilt;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPR_GetTargetTiltPacket [" + this.targetTilt + "]";
	}
}
