/*
 * Wraps the reader's first byte in a BtleBatteryState and exposes it for logging and queries.
 */
package battery.status;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.battery.BtleBatteryState;
import app.packet.Packet;

public class PowerStatePacket
	extends Packet
{

	private final BtleBatteryState batteryPowerState;

	public PowerStatePacket(ByteReader reader)
	{
		super(44);
		// Only getFirstByte is used here; no other bytes of the reader are read.
		batteryPowerState = new BtleBatteryState(reader.getFirstByte());
	}

	public BtleBatteryState getBatteryPowerState()
	{
		return batteryPowerState;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "PowerStatePacket [batteryPowerState=" + batteryPowerState + "]";
	}

}
