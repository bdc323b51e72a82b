/*
 * Decodes the ATCP wheel-base-changed event as an event packet of type 264, reading one unsigned
 * 16-bit value (0 to 65535) right after the event code.
 */
package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * ATCP Event: Wheel Base Changed.
 * <p>Bike's wheelbase has changed.</p>
 */
public class WheelBaseChangedPacket extends EventPacket {

	private final int wheelBase;

	protected WheelBaseChangedPacket(
			@NonNull final ByteReader reader,
			@NonNull final EventCode eventCode) {

		super(264, eventCode);

		this.wheelBase = reader.readUnsignedShort();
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
		return "ATCPE_WheelBaseChangedPacket [" + this.wheelBase + "]";
	}
}
