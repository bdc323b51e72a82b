/*
 * Represents a weight scale control point message as a packet of type 71; nothing is read from the
 * given ByteReader.
 */
package weightscale;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.packet.Packet;

public class WeightScaleControlPointPacket extends Packet {

	public WeightScaleControlPointPacket(final ByteReader reader) {
		super(71);
	}

	@NonNull
	@Override
	public String toString() {
		return "WeightScaleControlPointPacket []";
	}
}
