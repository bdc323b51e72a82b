/*
 * Decodes the ATCP tilt-mode-changed event as an event packet of type 269; its body is one
 * unsigned byte, read after parseEvent has consumed the event code.
 */
package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.api.DataResults;
import app.packet.Packet;

/**
 * ATCP Event: Tilt Mode Changed.
 * <p>Bike's tilt mode has changed.</p>
 */
public class TiltModeChangedPacket extends EventPacket {

	@NonNull
	private final DataResults.LockState tiltMode;

	protected TiltModeChangedPacket(
			@NonNull final ByteReader reader,
			@NonNull final EventCode eventCode) throws Packet.PacketException {

		super(269, eventCode);

		final int tiltModeCode = reader.readUnsignedByte();
		final DataResults.LockState tiltMode = DataResults.LockState.fromCode(tiltModeCode);
		// Unknown mode codes throw Packet.PacketException, which propagates out of
		// EventPacket.parseEvent, so tiltMode is never null.
		if(tiltMode != null) {
			this.tiltMode = tiltMode;
		} else {
			throw new Packet.PacketException("Invalid tiltModeCode " + tiltModeCode);
		}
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
		return "ATCPE_TiltModeChangedPacket [" + this.tiltMode + "]";
	}
}
