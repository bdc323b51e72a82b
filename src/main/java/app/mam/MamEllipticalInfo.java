/*
 * Decodes the elliptical section. Bit 0 of a flags byte says whether a speed follows as an
 * unsigned 16-bit value, which is divided by 256, so a raw 640 gives 2.5. Without that bit the
 * speed is -1.0 and isSpeedValid is false.
 */
package app.mam;

import app.codec.ByteReader;
import app.device.api.SportMode;

public class MamEllipticalInfo extends MamInfo {

	private final boolean speedValid;
	private final double speedMps;

	public MamEllipticalInfo(SportMode type, ByteReader reader)
	{
		super(type);

		final int flags = reader.readUnsignedByte();
		speedValid = (flags & 0x01) > 0;

		if (speedValid)
		{
			speedMps = reader.readUnsignedShort() / 256.0;
		}
		else
		{
			speedMps = -1.0;
		}
	}

	public double getSpeedMps()
	{
		return speedMps;
	}

	public boolean isSpeedValid()
	{
		return speedValid;
	}

	@Override
	public String toString()
	{
		return "MAM_EllipticalInfo [speedMps=" + speedMps + "]";
	}
}
