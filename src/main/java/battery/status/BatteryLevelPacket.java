/*
 * Holds a battery charge percentage, either passed in directly or read as one unsigned byte. When
 * read from bytes, readings above 100 are replaced by -1.
 */
package battery.status;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.packet.Packet;

public class BatteryLevelPacket
	extends Packet
{

	private final int batteryLevelPercent;

	public BatteryLevelPacket(int batteryLevelPercent)
	{
		super(1);
		this.batteryLevelPercent = batteryLevelPercent;
	}

	public BatteryLevelPacket(@NonNull ByteReader reader)
	{
		// Reads exactly one byte from the reader, then goes through the plain int constructor.
		this(readLevel(reader));
	}

	private static int readLevel(@NonNull ByteReader reader)
	{
		// values outside 0-100 are reported as -1
		int level = reader.readUnsignedByte();
		// For example, a byte of 0xFF (255) gives -1, while 0x64 (100) gives 100.
		return ((level < 0) || (level > 100))? -1 : level;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "BatteryLevelPacket [batteryLevelPercent=" + batteryLevelPercent + "]";
	}

	public int getBatteryLevelPercent()
	{
		return batteryLevelPercent;
	}

}
