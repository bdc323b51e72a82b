package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Response: Get Tilt.
 * <p>Bike's tilt is reported to ATCP app.</p>
 */
public class GetTiltPacket extends ResponsePacket {

	private final double tilt;

	protected GetTiltPacket(final int connectionId, @NonNull final ByteReader reader) {
		super(260, connectionId);

		// Signed hundredths. For example, a raw -100 gives -1.0.
		this.tilt = reader.readShort() / 100.0;
	}

	public static byte getOpcode() {
		// Narrowed to one byte for the outgoing request.
		return (byte)CommandCode.GET_TILT.getCode();
	}

	/**
	 * Bike's tilt.
	 */
	public double getTilt() {
		return this.tilt;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPR_GetTiltPacket [" + this.tilt + "]";
	}
}
