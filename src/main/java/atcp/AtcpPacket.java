/*
 * Turns raw bytes into ATCP packet objects. decode reads one unsigned byte, maps it through
 * TypeCode, and hands the same reader to ResponsePacket.parseResponse or EventPacket.parseEvent.
 * Unknown codes are logged and give null. TypeCode and CommandCode pair each constant with its
 * wire integer and find constants by a linear scan over a cached values() array. The subclasses in
 * this package encode commands using CommandCode values.
 */
package atcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.log.PrefixLogger;
import app.packet.Packet;

public abstract class AtcpPacket
	extends Packet
{
	@NonNull
	private static final PrefixLogger log = new PrefixLogger("ATCP_Packet");

	// -------

	protected AtcpPacket(int typeCode)
	{
		super(typeCode);
	}

	// ---

	/**
	 * @param reader never {@code null}
	 * @return {@code null} if could not parse properly
	 */
	@SuppressWarnings("SwitchStatementWithoutDefaultBranch")
	@Nullable
	public static AtcpPacket decode(@NonNull ByteReader reader)
		throws PacketException
	{
		// The type byte is consumed here, so the parsers called below start reading at the byte
		// after it.
		var blueToothCode = reader.readUnsignedByte();
		var typeCode = TypeCode.fromCode(blueToothCode);

		if (typeCode == null) {
			log.error("create invalid type code", blueToothCode);
			return null;
		}

		// Both TypeCode constants have a case, so reaching the assertion below means a constant
		// exists without a branch here.
		switch (typeCode) {
			case RESPONSE_PACKET:
				return ResponsePacket.parseResponse(reader);

			case EVENT_PACKET:
				return EventPacket.parseEvent(reader);
		}

		Log2.reportAssertion("Unexpected type code " + typeCode);
		return null;
	}

	// -------

	public enum TypeCode {

		EVENT_PACKET(0xFD),

		RESPONSE_PACKET(0xFE);

		// ---

		@NonNull
		public static final TypeCode[] ALL = TypeCode.values();

		private final int code;

		TypeCode(int code)
		{
			this.code = code;
		}

		@Nullable
		public static TypeCode fromCode(int code)
		{
			// Linear scan over both constants: 0xFE returns RESPONSE_PACKET, 0xFD returns
			// EVENT_PACKET, and any other value, such as 0x00, returns null.
			for (var candidate: ALL) {
				if (candidate.code == code) {
					return candidate;
				}
			}
			return null;
		}

		@NonNull
		public static TypeCode fromCodeOrDefault(int code, @NonNull TypeCode def)
		{
			// Falls back to def only when fromCode finds no match, so fromCodeOrDefault(0x00,
			// EVENT_PACKET) returns EVENT_PACKET.
			var result = fromCode(code);
			return result != null? result: def;
		}

		public int getCode()
		{
			return code;
		}

	}

	// -

	public enum CommandCode {

		GET_HUB_HEIGHT(1),

		SET_HUB_HEIGHT(2),

		GET_WHEEL_BASE(3),

		SET_WHEEL_BASE(4),

		GET_TARGET_TILT(101),

		SET_TARGET_TILT(102),

		GET_TILT_MODE(103),

		GET_TILT(104),

		GET_TILT_LIMITS(105),

		SET_ZERO_TILT_OFFSET(106),

		GET_ZERO_TILT_OFFSET(107);

		// ---

		@NonNull
		public static final CommandCode[] ALL = CommandCode.values();

		private final int code;

		CommandCode(int code)
		{
			this.code = code;
		}

		@Nullable
		public static CommandCode fromCode(int code)
		{
			// Codes are not contiguous (1 to 4, then 101 to 107), so values such as 5 or 100
			// return null.
			for (var candidate: ALL) {
				if (candidate.code == code) {
					return candidate;
				}
			}
			return null;
		}

		@NonNull
		public static CommandCode fromCodeOrDefault(int code, @NonNull CommandCode def)
		{
			var result = fromCode(code);
			return result != null? result: def;
		}

		public int getCode()
		{
			return code;
		}

	}

}
