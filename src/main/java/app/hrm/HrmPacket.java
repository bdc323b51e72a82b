/*
 * Holds one heart rate value, taken either from raw measurement bytes or given directly. Every
 * constructor passes code 39 to Packet, and one of them also passes a time and an uptime.
 */
package app.hrm;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;
import app.packet.Packet;

// Heart Rate Measurement
public class HrmPacket extends Packet {

	private final int heartRate;

	public int getHeartRate()
	{
		return heartRate;
	}

	/**
	 * Bit 0 of data[0] picks the value width. When it is clear, data[1] alone is the rate, so
	 * {0x00, 0x48} gives 72. When it is set, data[1] and data[2] are combined into a 16-bit value.
	 * The array must therefore hold at least two or three bytes respectively.
	 */
	public HrmPacket(@NonNull byte[] data)
	{
		super(39);

		final boolean flagA = ((data[0] & 0x01) > 0);

		// Heart Rate value format Uint8
		if (!flagA)
		{
			this.heartRate = ByteUtils.unsignedByte(data[1]);
		}

		// Heart Rate value format Uint16
		else
		{
			this.heartRate = ByteUtils.unsignedShortLE(data[1], data[2]);
		}
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HRM_Packet [" + heartRate + "]";
	}

	public HrmPacket(long timeMs, long uptime, int heartRate)
	{
		super(39, timeMs, uptime);

		this.heartRate = heartRate;
	}

	public HrmPacket(int heartRate)
	{
		super(39);

		this.heartRate = heartRate;
	}
}
