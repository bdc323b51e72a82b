package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Event: Tilt Limits are now available.
 * <p>Bike's tilt limits are reported to ATCP app.</p>
 */
public class TiltLimitsAvailablePacket extends EventPacket {

	private final double minTilt;
	private final double maxTilt;

	protected TiltLimitsAvailablePacket(
			@NonNull final ByteReader reader,
			@NonNull final EventCode eventCode) {

		super(268, eventCode);

		// Min is read first, then max, both as raw signed shorts with no scaling. For example,
		// 1500 stays 1500.0.
		this.minTilt = reader.readShort();
		this.maxTilt = reader.readShort();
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
		return "ATCPE_TiltLimitsAvailablePacket [" + this.minTilt + "," + this.maxTilt + "]";
	}
}
