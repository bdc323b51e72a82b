/*
 * Reads the leading type byte of an HCP frame and hands the rest of the reader to the
 * request/response parser or to the event parser. Each of those reads its own code byte and builds
 * a concrete packet. HcprCodes here lists request codes, including SET_CONFIG and RESET_CONFIG,
 * which HcprPacket.parseOp takes from this class because its own HcprOpCodes lacks them.
 */
package app.hcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * HCP body structure:
 *    TYPE is HCPR, BODY = opCode (1 byte), index (1 byte), opData
 *    TYPE is HCPE, BODY = eventCode (1 byte), eventData
 */
public abstract class HcpPacket extends Packet {

	/**
	 * Values that parse compares the first frame byte against: 0xFD routes to the event parser and
	 * 0xFE to the request/response parser.
	 */
	public static class TypeCodes
	{
		@IntDef({
			FRAME_TYPE_A,
			FRAME_TYPE_B,
		})
		@Retention(RetentionPolicy.SOURCE)
		public @interface TypeCodeDef {}

		public static final int FRAME_TYPE_A = 0xFD;	// HCP_TYPE_HCPE
		public static final int FRAME_TYPE_B = 0xFE;	// HCP_TYPE_HCPR
	}

	protected HcpPacket(int pcode)
	{
		super(pcode);
	}

	/**
	 * Consumes exactly one byte before dispatching, so the reader must sit at the start of a
	 * frame. Any other type byte, for example 0x00, is logged and yields null, with that byte
	 * already consumed.
	 */
	public static @Nullable HcpPacket parse(@NonNull ByteReader reader) throws PacketException
	{
		final int pcode = reader.readUnsignedByte();
		switch (pcode)
		{
		case TypeCodes.FRAME_TYPE_B:
			return HcprPacket.parseOp(reader);

		case TypeCodes.FRAME_TYPE_A:
			return HcpeEventPacket.parseEvent(reader);

		default:
			PrefixLogger.logStatic("Unexpected type code " + pcode);
			return null;
		}
	}

	/**
	 * Codes 1 to 5 match HcprPacket.HcprOpCodes; SET_CONFIG (6) and RESET_CONFIG (240) exist only
	 * here.
	 */
	public static class HcprCodes
	{
		@IntDef({
			GET_FAN_SPEED,
			SET_FAN_SPEED,
			GET_MODE,
			SET_MODE,
			GET_CONFIG,
			SET_CONFIG,
			RESET_CONFIG,
		})
		@Retention(RetentionPolicy.SOURCE)
		public @interface HcprCodeDef {}

		public static final int GET_FAN_SPEED = 1;
		public static final int SET_FAN_SPEED = 2;
		public static final int GET_MODE = 3;
		public static final int SET_MODE = 4;
		public static final int GET_CONFIG = 5;
		public static final int SET_CONFIG = 6;
		public static final int RESET_CONFIG = 240;
	}
}
