package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Response: Get Wheel Base.
 * <p>Bike's wheelbase is reported to ATCP app.</p>
 */
public class GetWheelBasePacket extends ResponsePacket {

	private final int wheelBase;

	protected GetWheelBasePacket(
			final int connectionId,
			@NonNull final ByteReader reader) {

		super(256, connectionId);

		// Unsigned 16-bit value in the range 0 to 65535.
		this.wheelBase = reader.readUnsignedShort();
	}

	public static byte getOpcode() {
		// Only the low 8 bits of the command code are kept.
		return (byte)CommandCode.GET_WHEEL_BASE.getCode();
	}

	/**
	 * Bike's wheelbase.
	 */
	public int getWheelBase() {
		return this.wheelBase;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPR_GetWheelBasePacket [" + this.wheelBase + "]";
	}
}
