package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Event: Target Tilt Changed.
 * <p>Target tilt of the bike is reported to ATCP app.</p>
 */
public class TargetTiltChangedPacket extends EventPacket {

	private final double targetTilt;

	protected TargetTiltChangedPacket(
			@NonNull final ByteReader reader,
			@NonNull final EventCode eventCode) {

		super(265, eventCode);

		// Signed hundredths. For example, a raw -250 gives -2.5, and the range is -327.68 to
		// 327.67.
		this.targetTilt = reader.readShort() / 100.0;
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
		return "ATCPE_TargetTiltChangedPacket [" + this.targetTilt + "]";
	}
}
