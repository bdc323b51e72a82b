/*
 * Reads a one-byte level and an optional power-state byte. When the second byte is present, it is
 * wrapped in a BtleBatteryState. Otherwise the default BtleBatteryState constructor is used.
 */
package battery.status;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.battery.BtleBatteryState;
import app.packet.Packet;

public class LevelStatePacket
	extends Packet
{
	private final int level;

	@NonNull
	private final BtleBatteryState powerState;

	public LevelStatePacket(@NonNull ByteReader reader)
	{
		super(41);

		level = reader.readUnsignedByte();
		// A one-byte payload is accepted: remaining() tells whether the power byte exists, so no
		// read past the end is tried.
		if (reader.remaining() > 0) {
			powerState = new BtleBatteryState((byte) reader.readUnsignedByte());
		}
		else {
			powerState = new BtleBatteryState();
		}
	}

	public int getLevel()
	{
		return level;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "LevelStatePacket ["
			+ powerState
			+ " " + level + "%]";
	}

	@NonNull
	public BtleBatteryState getPowerState()
	{
		return powerState;
	}

}
