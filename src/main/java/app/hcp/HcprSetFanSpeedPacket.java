/*
 * Decodes a SET_FAN_SPEED body of one unsigned byte and builds request bytes from a speed.
 */
package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class HcprSetFanSpeedPacket extends HcprPacket {

	private final double fanSpeed;

	public HcprSetFanSpeedPacket(int index, @NonNull ByteReader reader)
	{
		super(276, index);

		this.fanSpeed = reader.readUnsignedByte();
	}

	/**
	 * Op code 2 is written first. The speed is cast to int before writing, which drops any
	 * fraction toward zero, so 42.9 is written as 42.
	 */
	static public byte[] encode(double speed)
	{
		final Encoder encoder = new Encoder();
		encoder.writeUInt8(HcprOpCodes.SET_FAN_SPEED);
		encoder.writeScaledSInt8((int)speed);
		return encoder.toByteArray();
	}

	public double getFanSpeed()
	{
		return fanSpeed;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPR_SetFanSpeedPacket [" + fanSpeed + "]";
	}
}
