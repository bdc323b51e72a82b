/*
 * Decodes a GET_FAN_SPEED response whose payload is a single unsigned byte. The byte is widened to
 * a double, so getFanSpeed always returns a whole number.
 */
package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class HcprGetFanSpeedPacket extends HcprPacket {

	private final double fanSpeed;

	public HcprGetFanSpeedPacket(int index, @NonNull ByteReader reader)
	{
		super(275, index);

		this.fanSpeed = reader.readUnsignedByte();
	}

	public double getFanSpeed()
	{
		return fanSpeed;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPR_GetFanSpeedPacket [" + fanSpeed + "]";
	}

	public static byte getOpCode()
	{
		return HcprOpCodes.GET_FAN_SPEED;
	}
}
