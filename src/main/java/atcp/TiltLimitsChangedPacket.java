package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Event: Tilt Limits Changed.
 * <p>Bike's tilt limits have changed.</p>
 */
public class TiltLimitsChangedPacket extends EventPacket {

	private final double minTilt;
	private final double maxTilt;

	protected TiltLimitsChangedPacket(
			@NonNull final ByteReader reader,
			@NonNull final EventCode eventCode) {

		super(267, eventCode);

		// Order on the wire is min then max. Both are raw signed shorts with no division applied.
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
		return "ATCPE_TiltLimitsChangedPacket [" + this.minTilt + "," + this.maxTilt + "]";
	}
}
