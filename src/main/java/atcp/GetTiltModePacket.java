/*
 * Decodes the ATCP reply to a get-tilt-mode command as a response packet of type 262, whose body
 * is one unsigned byte mapped to a DataResults.LockState.
 */
package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.api.DataResults;
import app.packet.Packet;

/**
 * ATCP Response: Get Tilt Mode.
 * <p>Bike's tilt mode is reported to ATCP app.</p>
 */
public class GetTiltModePacket extends ResponsePacket {

	@NonNull
	private final DataResults.LockState tiltMode;

	protected GetTiltModePacket(
			final int connectionId,
			@NonNull final ByteReader reader) throws Packet.PacketException {

		super(262, connectionId);

		final int tiltModeCode = reader.readUnsignedByte();
		final DataResults.LockState tiltMode = DataResults.LockState.fromCode(tiltModeCode);
		// A code with no LockState match aborts parsing with Packet.PacketException, so a built
		// packet never holds a null tilt mode.
		if(tiltMode != null) {
			this.tiltMode = tiltMode;
		} else {
			throw new Packet.PacketException("Invalid tiltModeCode " + tiltModeCode);
		}
	}

	public static byte getOpcode() {
		return (byte)CommandCode.GET_TILT_MODE.getCode();
	}

	/**
	 * Bike's tilt mode.
	 */
	@NonNull
	public DataResults.LockState getTiltMode() {
		return this.tiltMode;
	}

	@NonNull
	@Override
	public String toString() {
		return "ATCPR_GetTiltModePacket [" + this.tiltMode + "]";
	}
}
