/*
 * Decodes the X_COUNTING section. A flags byte gates three 16-bit accumulated times and a one-byte
 * device orientation, read in that fixed order from the shared reader. Absent times hold -1 and an
 * absent orientation is null. The has methods recover presence from those markers rather than
 * keeping the flags.
 */
package app.mam;

import app.codec.ByteReader;
import app.codec.ByteUtils;
import app.device.api.OrientationSensor.Orientation;
import app.device.api.SportMode;

public class MamXCountInfo extends MamInfo {

	private final int accumMovingTime;
	private final int accumCorrectPosTime;
	private final int accumIncorrectPosTime;
	
	private final Orientation deviceOrientation;

	protected MamXCountInfo(SportMode type, ByteReader reader)
	{
		super(type);

		// For flags 0x09 the reader yields the moving time as two bytes and then the orientation
		// byte; the correct and incorrect position times stay -1.
		final int flags = reader.readUnsignedByte();
		final boolean hasAccumMovingTime = ByteUtils.hasFlag(flags, 0x01);
		final boolean hasAccumCorrectPosTime = ByteUtils.hasFlag(flags, 0x02);
		final boolean hasAccumIncorrectPosTime = ByteUtils.hasFlag(flags, 0x04);
		final boolean hasDeviceOrientation = ByteUtils.hasFlag(flags, 0x08);

		if (hasAccumMovingTime)
		{
			accumMovingTime = reader.readUnsignedShort();
		}
		else
		{
			accumMovingTime = -1;
		}

		if (hasAccumCorrectPosTime)
		{
			accumCorrectPosTime = reader.readUnsignedShort();
		}
		else
		{
			accumCorrectPosTime = -1;
		}

		if (hasAccumIncorrectPosTime)
		{
			accumIncorrectPosTime = reader.readUnsignedShort();
		}
		else
		{
			accumIncorrectPosTime = -1;
		}

		if (hasDeviceOrientation)
		{
			deviceOrientation = Orientation.fromCode(reader.readUnsignedByte());
		}
		else
		{
			deviceOrientation = null;
		}
	}

	public int getAccumCorrectPosTime()
	{
		return accumCorrectPosTime;
	}

	public int getAccumIncorrectPosTime()
	{
		return accumIncorrectPosTime;
	}

	public int getAccumMovingTime()
	{
		return accumMovingTime;
	}

	public Orientation getDeviceOrientation()
	{
		return deviceOrientation;
	}

	/**
	 * Presence is inferred from the value, which works because absent times are -1 and present
	 * ones come from an unsigned read.
	 */
	public boolean hasCorrectPosTime()
	{
		return accumCorrectPosTime >= 0;
	}

	public boolean hasIncorrectPosTime()
	{
		return accumIncorrectPosTime >= 0;
	}

	public boolean hasMovingTime()
	{
		return accumMovingTime >= 0;
	}

	public boolean hasDeviceOrientation()
	{
		return deviceOrientation != null;
	}

	@Override
	public String toString()
	{
		return "MAM_XCountInfo [accumMovingTime_1024s=" + accumMovingTime +
			   ", accumCorrectPosTime_1024s=" + accumCorrectPosTime +
			   ", accumIncorrectPosTime_1024s=" + accumIncorrectPosTime +
			   ", deviceOrientation=" + deviceOrientation +
			   "]";
	}

}
