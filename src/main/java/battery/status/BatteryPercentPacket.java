/*
 * Holds a battery percentage supplied by the caller as-is. There is no byte decoding or range
 * check, and the value is exposed through getBatteryPercent and toString.
 */
package battery.status;

import androidx.annotation.NonNull;

import app.packet.Packet;

public class BatteryPercentPacket
	extends Packet
{

	private final int batteryPercent;

	public BatteryPercentPacket(int batteryPercent)
	{
		super(207);

		this.batteryPercent = batteryPercent;

	}

	public int getBatteryPercent()
	{
		return batteryPercent;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "BatteryPercentPacket [batteryPercent=" + batteryPercent + "]";
	}

}
