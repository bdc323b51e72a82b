/*
 * Decodes the running section. A flags byte has bits 0 to 2 gating optional measurements and bit 7
 * giving a running state that carries no extra bytes. Measurements are read in a fixed order:
 * three 24-bit jerk sums, then ground contact time, then vertical oscillation. Each absent value
 * is stored as -1 alongside its own has flag.
 */
package app.mam;

import app.codec.ByteReader;
import app.device.api.SportMode;

public class MamRunningInfo extends MamInfo {

	private final boolean hasSquaredJerk;
	private final boolean hasGroundContactTime;
	private final boolean hasVerticalOscillation;
	private final boolean running;

	private final int accumSquaredJerkX;
	private final int accumSquaredJerkY;
	private final int accumSquaredJerkZ;
	private final int accumGroundContactTimeMs;
	private final int accumVerticalOscillationMm;

	public MamRunningInfo(SportMode type, ByteReader reader)
	{
		super(type);

		// For flags 0x83, running is true and the reader yields nine bytes of jerk sums and two
		// bytes of ground contact time, eleven bytes after the flags. Vertical oscillation stays
		// -1.
		final int flags = reader.readUnsignedByte();
		hasSquaredJerk = (flags & 0x01) > 0;
		hasGroundContactTime = (flags & 0x02) > 0;
		hasVerticalOscillation = (flags & 0x04) > 0;
		
		running = (flags & 0x80) > 0;

		if (hasSquaredJerk)
		{
			accumSquaredJerkX = reader.readUnsignedInt24();
			accumSquaredJerkY = reader.readUnsignedInt24();
			accumSquaredJerkZ = reader.readUnsignedInt24();
		}
		else
		{
			// The three axes are present or absent together, since one flag covers all of them.
			accumSquaredJerkX = accumSquaredJerkY = accumSquaredJerkZ = -1;
		}

		if (hasGroundContactTime)
		{
			accumGroundContactTimeMs = reader.readUnsignedShort();
		}
		else
		{
			accumGroundContactTimeMs = -1;
		}

		if (hasVerticalOscillation)
		{
			accumVerticalOscillationMm = reader.readUnsignedShort();
		}
		else
		{
			accumVerticalOscillationMm = -1;
		}
	}

	public int getAccumGroundContactTimeMs()
	{
		return accumGroundContactTimeMs;
	}

	public int getAccumSquaredJerkX()
	{
		return accumSquaredJerkX;
	}

	public int getAccumSquaredJerkY()
	{
		return accumSquaredJerkY;
	}

	public int getAccumSquaredJerkZ()
	{
		return accumSquaredJerkZ;
	}

	public int getAccumVerticalOscillationMm()
	{
		return accumVerticalOscillationMm;
	}

	public boolean hasGroundContactTime()
	{
		return hasGroundContactTime;
	}

	public boolean hasSquaredJerk()
	{
		return hasSquaredJerk;
	}

	public boolean hasVerticalOscillation()
	{
		return hasVerticalOscillation;
	}

	public boolean isRunning()
	{
		return running;
	}

	@Override
	public String toString()
	{
		return "MAM_RunningInfo [isRunning=" + running + ", accumSquaredJerkX=" + accumSquaredJerkX + ", accumSquaredJerkY=" + accumSquaredJerkY + ", accumSquaredJerkZ=" +
				accumSquaredJerkZ + ", accumGroundContactTimeMs=" + accumGroundContactTimeMs + ", accumVerticalOscillationMm="
				+ accumVerticalOscillationMm + "]";
	}
}
