package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Event: Actual Tilt Changed.
 * <p>Current tilt of the bike is reported to ATCP app.</p>
 */
public class TiltChangedPacket extends EventPacket {

	private final double tilt;

	protected TiltChangedPacket(
			@NonNull final ByteReader reader,
			@NonNull final EventCode eventCode) {

		super(266, eventCode);

		// Signed hundredths. For example, a raw 1234 gives 12.34.
		this.tilt = reader.readShort() / 100.0;
	}

	/**
	 * Bike's actual tilt.
	 */
	public double getTilt() {
		return this.tilt;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPE_TiltChangedPacket [" + this.tilt + "]";
	}
}
