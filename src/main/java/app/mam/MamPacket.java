/*
 * Parses a motion packet from a sequential reader: a header flags byte, an activity code, a run of
 * optional header fields, and then an activity-specific section parsed by one of the MamInfo
 * subclasses sharing the same reader. Each optional field is read only when its flag is set. The
 * order of reads must therefore follow the wire order exactly, including fields that are read and
 * discarded. Absent fields hold -1, and the activity info is null when the activity is unknown or
 * unsupported.
 */
package app.mam;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.device.api.SportMode;
import app.log.Log2;
import app.packet.Packet;

public class MamPacket extends Packet {

	private static final String TAG = "MAM_Packet";
	private final int lastMotionEventTime;
	private final int motionCount;
	private final int motionCountMax;
	private final int tapDetectEventCounter;
	@Nullable private final SportMode activityType;
	private final MamInfo activityInfo;
	private final boolean motionPresent;
	private final boolean tapPresent;

	public MamPacket(@NonNull ByteReader reader)
	{
		super(103);

		// parse mam header
		final int flags = reader.readUnsignedByte();
		// Each of the eight flag bits gates one optional field. For flags 0x06, motion is present
		// with an 8-bit count, so the reader yields one count byte and then a two-byte last event
		// time.
		final boolean lowEnergyMotion = (flags & 0x01) > 0;
		this.motionPresent = (flags & 0x02) > 0;
		final boolean motionCount8Bit = (flags & 0x04) > 0;
		this.tapPresent = (flags & 0x08) > 0;
		final boolean airTimeCountPresent = (flags & 0x10) > 0;
		final boolean groundTimeCountPresent = (flags & 0x20) > 0;
		final boolean madSumPresent = (flags & 0x40) > 0;
		final boolean rmsPresent = (flags & 0x80) > 0;

		// parse activity header
		this.activityType = SportMode.fromCode(reader.readUnsignedByte());

		// parse low energy motion presence
		if (lowEnergyMotion)
		{
			// skip low energy motion value
			reader.readUnsignedByte();
		}

		// parse full energy motion presence
		// if true, parse counts
		if (motionPresent)
		{
			// The flag picks both the width and the matching maximum: 8-bit counts cap at 255 and
			// 16-bit counts at 65535, reported through getMotionCountMax.
			if (motionCount8Bit)
			{
				this.motionCount = reader.readUnsignedByte();
				this.motionCountMax = 255;
			}
			else
			{
				this.motionCount = reader.readUnsignedShort();
				this.motionCountMax = 65535;
			}
			this.lastMotionEventTime = reader.readUnsignedShort();
		}
		else
		{
			// All three motion fields share -1 as the absent marker; isMotionPresent tells the
			// cases apart without checking values.
			this.motionCount = -1;
			this.lastMotionEventTime = -1;
			this.motionCountMax = -1;
		}

		if (tapPresent)
		{
			this.tapDetectEventCounter = reader.readUnsignedByte();
		}
		else
		{
			this.tapDetectEventCounter = -1;
		}

		// the following optional values are skipped
		if (airTimeCountPresent)
		{
			// These reads only advance the reader past values the packet does not keep. Removing
			// any of them would misalign the activity section whenever its flag is set.
			reader.readUnsignedByte();
		}

		if (groundTimeCountPresent)
		{
			reader.readUnsignedByte();
		}

		if (madSumPresent)
		{
			reader.readUnsignedShort();
		}

		if (rmsPresent)
		{
			reader.readUnsignedShort();
		}

		// parse activity specific data
		// if present
		MamInfo info = null;

		// activityType is null when fromCode returns null. In that case no activity section is
		// parsed and getActivityInfo returns null.
		if (this.activityType != null)
		{
			switch (this.activityType)
			{
			case INDOOR_CYCLING:
			case CYCLING:
				info = new MamCyclingInfo(this.activityType, reader);
				break;

			case RUNNING:
				info = new MamRunningInfo(this.activityType, reader);
				break;

			// For these types and for NONE, the activity bytes are left unread and activityInfo
			// stays null; the default branch does the same silently for any other type.
			case SWIMMING:
			case RUNNING_FILTERED:
				Log2.error(TAG, "Unsupported activityType", this.activityType);
				break;
			
			case X_COUNTING:
				info = new MamXCountInfo(this.activityType, reader);
				break;

			case ELLIPTICAL:
				info = new MamEllipticalInfo(this.activityType, reader);
				break;

			case NONE:
				Log2.error(TAG, "Unexpected activityType", this.activityType);
				break;

			default:
				break;
			}
		}

		this.activityInfo = info;
	}

	public int getLastMotionEventTime()
	{
		return lastMotionEventTime;
	}

	public int getMotionCount()
	{
		return motionCount;
	}

	public int getMotionCountMax()
	{
		return motionCountMax;
	}

	public int getTapDetectEventCounter()
	{
		return tapDetectEventCounter;
	}

	public boolean isMotionPresent()
	{
		return motionPresent;
	}

	public boolean isTapPresent()
	{
		return tapPresent;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "MAM_Packet [activityInfo=" + activityInfo +
			   ", lastMotionEventTime=" + lastMotionEventTime +
			   ", motionCount=" + motionCount +
			   ", tapDetectEventCounter=" + tapDetectEventCounter +
			   "]";
	}

	public @Nullable MamInfo getActivityInfo()
	{
		return activityInfo;
	}

	public @Nullable SportMode getActivityType()
	{
		return activityType;
	}
}
