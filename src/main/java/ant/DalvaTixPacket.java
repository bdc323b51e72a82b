/*
 * Wraps one ANT reading as a Packet of type 303 that also serves as a SensorSource.SensorReading:
 * getSample hands back the connection parameters, getPayload the raw bytes, and isValid the
 * broadcast flag given to the constructor.
 */
package ant;

import androidx.annotation.NonNull;

import app.device.api.sensor.SensorSource;
import app.packet.Packet;
import app.sensor.model.AntConnectionParams;

/**
 * Represents an ANT+ packet from a specific device source.
 */
public class DalvaTixPacket extends Packet implements SensorSource.SensorReading {

	@NonNull
	private final AntConnectionParams message;
	@NonNull
	private final byte[] data;
	private final boolean broadcast;

	public DalvaTixPacket(@NonNull final AntConnectionParams message, @NonNull final byte[] data, final boolean broadcast) {
		super(303);

		this.message = message;
		// Keeps the caller's array itself, not a copy, so later changes to it show through
		// getPayload.
		this.data = data;
		this.broadcast = broadcast;
	}

	@Override
	public @NonNull AntConnectionParams getSample() {
		return this.message;
	}

	@Override
	public boolean isValid() {
		return this.broadcast;
	}

	@NonNull
	@Override
	public byte[] getPayload() {
		return this.data;
	}

	@NonNull
	@Override
	public String toString() {
		return "DalvaTixPacketPacket []";
	}
}
