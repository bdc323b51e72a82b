package ant;

import androidx.annotation.h0;

import app.device.api.sensor.SensorSource;
import app.packet.Packet;
import app.sensor.model.AntConnectionParams;

/**
 * Represents an ANT+ packet from a specific device source.
 */
public class DalvaTixPacket extends Packet implements SensorSource.SensorReading {

	@h0
	private final AntConnectionParams message;
	@h0
	private final byte[] data;
	private final boolean broadcast;

	public DalvaTixPacket(@h0 final AntConnectionParams message, @h0 final byte[] data, final boolean broadcast) {
		super(303);

		// Both objects are stored by reference, and the data array is not copied.
		this.message = message;
		this.data = data;
		this.broadcast = broadcast;
	}

	@Override
	public @h0 AntConnectionParams getSample() {
		return this.message;
	}

	/**
	 * Validity here is exactly the broadcast flag that was passed in.
	 */
	@Override
	public boolean isValid() {
		return this.broadcast;
	}

	@h0
	@Override
	public byte[] getPayload() {
		return this.data;
	}

	@h0
	@Override
	public String toString() {
		return "DalvaTixPacketPacket []";
	}
}
