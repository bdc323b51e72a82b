/*
 * Decodes the cycling section of a motion packet. A flags byte says which of four optional values
 * follow, and they are read in a fixed order from the shared reader. Absent values become null, or
 * Posture.NOT_AVAILABLE for the rider position, and the has methods test for exactly those
 * markers.
 */
package app.mam;

import app.codec.ByteReader;
import app.device.api.DeviceTypes.Posture;
import app.device.api.SportMode;
import app.units.Angle;

public class MamCyclingInfo extends MamInfo {

	private final Angle instantTrunkAngle;
	private final Posture instantRiderPosition;
	private final Integer accumSittingTimeSec;
	private final Integer accumStandingTimeSec;

	public MamCyclingInfo(SportMode type, ByteReader reader)
	{
		super(type);

		// Bits 0 to 3 each gate one field, and higher bits are ignored. For flags 0x05 the reader
		// yields a two-byte trunk angle and then a one-byte sitting time, skipping rider position
		// and standing time.
		final int flags = reader.readUnsignedByte();
		final boolean hasInstantTrunkAngle = (flags & 0x01) > 0;
		final boolean hasInstantRiderPosition = (flags & 0x02) > 0;
		final boolean hasAccumSittingTime = (flags & 0x04) > 0;
		final boolean hasAccumStandingTime = (flags & 0x08) > 0;

		if (hasInstantTrunkAngle)
		{
			// The raw unsigned 16-bit value is handed to Angle.fromDegrees unchanged.
			instantTrunkAngle = Angle.fromDegrees(reader.readUnsignedShort());
		}
		else
		{
			instantTrunkAngle = null;
		}

		if (hasInstantRiderPosition)
		{
			instantRiderPosition = Posture.fromCode(reader.readUnsignedByte());
		}
		else
		{
			// An absent position is a sentinel rather than null. hasInstantRiderPosition compares
			// against it, so a present code that fromCode maps to NOT_AVAILABLE also reads as
			// absent.
			instantRiderPosition = Posture.NOT_AVAILABLE;
		}

		if (hasAccumSittingTime)
		{
			accumSittingTimeSec = reader.readUnsignedByte();
		}
		else
		{
			accumSittingTimeSec = null;
		}

		if (hasAccumStandingTime)
		{
			accumStandingTimeSec = reader.readUnsignedByte();
		}
		else
		{
			accumStandingTimeSec = null;
		}
	}

	public Integer getAccumSittingTimeSec()
	{
		return accumSittingTimeSec;
	}

	public Integer getAccumStandingTimeSec()
	{
		return accumStandingTimeSec;
	}

	public Posture getInstantRiderPosition()
	{
		return instantRiderPosition;
	}

	public Angle getInstantTrunkAngle()
	{
		return instantTrunkAngle;
	}

	public boolean hasAccumSittingTime()
	{
		return accumSittingTimeSec != null;
	}

	public boolean hasAccumStandingTime()
	{
		return accumStandingTimeSec != null;
	}

	public boolean hasInstantRiderPosition()
	{
		return instantRiderPosition != Posture.NOT_AVAILABLE;
	}

	public boolean hasInstantTrunkAngle()
	{
		return instantTrunkAngle != null;
	}

	@Override
	public String toString()
	{
		return "MAM_CyclingInfo [" +
			   "instantTrunkAngle=" + instantTrunkAngle +
			   ", instantRiderPosition=" + instantRiderPosition +
			   ", accumSittingTimeSec=" + accumSittingTimeSec +
			   ", accumStandingTimeSec=" + accumStandingTimeSec +
			   "]";
	}
}
