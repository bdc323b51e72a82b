package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Response: Get Tilt Limits.
 * <p>Tilt limits are reported to ATCP app.</p>
 */
public class GetTiltLimitsPacket extends ResponsePacket {

	private final double minTilt;
	private final double maxTilt;

	protected GetTiltLimitsPacket(final int connectionId, @NonNull final ByteReader reader) {
		super(261, connectionId);

		// Read in the order min then max, as raw signed shorts that are not divided by 100.
		this.minTilt = reader.readShort();
		this.maxTilt = reader.readShort();
	}

	public static byte getOpcode() {
		// Only the low 8 bits of the command code are kept.
		return (byte)CommandCode.GET_TILT_LIMITS.getCode();
	}

	/**
	 * Bike's max tilt.
	 */
	public double getMaxTilt() {
		return this.maxTilt;
	}

	/**
	 * Bike's min tilt.
	 */
	public double getMinTilt() {
		return this.minTilt;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPR_GetTiltLimitsPacket [" + this.minTilt + "," + this.maxTilt + "]";
	}
}
