/*
 * Parses the request/response branch of HCP. After the type byte it reads an op code byte and an
 * index byte, then picks a subclass whose constructor reads the op-specific payload from the same
 * reader. Each subclass passes its own fixed packet code and the index to this constructor. The
 * index is then exposed through getIndex and isPrimary.
 */
package app.hcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** HCPR Request/Response Packets */
public abstract class HcprPacket extends HcpPacket {

	public static class HcprOpCodes
	{
		@IntDef({
			GET_FAN_SPEED,
			SET_FAN_SPEED,
			GET_MODE,
			SET_MODE,
			GET_CONFIG,
		})
		@Retention(RetentionPolicy.SOURCE)
		public @interface HcprOpCodeDef {}

		public static final int GET_FAN_SPEED = 1;
		public static final int SET_FAN_SPEED = 2;
		public static final int GET_MODE = 3;
		public static final int SET_MODE = 4;
		public static final int GET_CONFIG = 5;
	}

	@NonNull
	private static final String TAG = "HCPR_Packet";

	protected HcprPacket(int pcode, int index)
	{
		super(pcode);
		mIndex = index;
	}

	private final int mIndex;

	public int getIndex()
	{
		return mIndex;
	}

	/**
	 * True only when the index byte read by parseOp is 1; an index of 0 or 2 gives false.
	 */
	public boolean isPrimary()
	{
		return mIndex == 1;
	}

	/**
	 * Both header bytes are read before the switch, so for an unknown op code such as 7 two bytes
	 * are consumed, the code is logged, and null is returned. Codes 6 and 240 come from
	 * HcpPacket.HcprCodes.
	 */
	public static @Nullable HcprPacket parseOp(@NonNull ByteReader reader)
	{
		final int opCode = reader.readUnsignedByte();
		final int index = reader.readUnsignedByte();

		switch (opCode)
		{
		case HcprOpCodes.GET_FAN_SPEED:
			return new HcprGetFanSpeedPacket(index, reader);
		case HcprOpCodes.SET_FAN_SPEED:
			return new HcprSetFanSpeedPacket(index, reader);
		case HcprOpCodes.GET_MODE:
			return new HcprGetModePacket(index, reader);
		case HcprOpCodes.SET_MODE:
			return new HcprSetModePacket(index, reader);
		case HcprOpCodes.GET_CONFIG:
			return new HcprGetConfigPacket(index, reader);
		case HcpPacket.HcprCodes.SET_CONFIG:
			return new HcprSetConfigPacket(index, reader);
		case HcpPacket.HcprCodes.RESET_CONFIG:
			return new HcprResetConfigPacket(index, reader);
		}

		PrefixLogger.logStatic("create invalid op code" + opCode);
		return null;
	}
}
