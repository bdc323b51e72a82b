/*
 * Decodes ATCP response messages. parseResponse reads a one-byte opcode and maps it to a
 * CommandCode, then reads a second byte that it stores as the connection id. It then hands the
 * same reader to the matching subclass constructor, which reads the reply's own fields. An opcode
 * with no CommandCode is logged and returns null, and so is a CommandCode without a case here;
 * exceptions from subclass constructors propagate to the caller.
 */
package atcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

/**
 * Represents the base ATCP response packet.
 * <p>ATCP response packets come from ATCP response messages.</p>
 * <p>Packet includes response code indicating if request was successful or not.</p>
 */
public abstract class ResponsePacket extends AtcpPacket {

	@NonNull
	private static final PrefixLogger LOG = new PrefixLogger("ATCPR_Packet");

	/**
	 * ATCP response codes.
	 * <ul>
	 * <li>0x01: Success</li>
	 * <li>0x02: Failure</li>
	 * <li>0x03: Unsupported Command</li>
	 * <li>0x04: Invalid Parameter</li>
	 * <li>0x05: Unknown failure</li>
	 * </ul>
	 */
	public static class ResponseFlags {

		public static final int SUCCESS = 1;

		public static final int FAILED = 2;

		public static final int UNSUPPORTED = 3;

		public static final int INVALID_PARAMETER = 4;

		public static final int UNKNOWN = 5;

		/**
		 * Source-only marker for int values that carry one of these flags; it adds no checks at
		 * runtime.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Flag {
		}

		/**
		 * Only 1 (SUCCESS) counts as success; 2 through 5 and any other value return false.
		 */
		public static boolean isSuccessCode(final int code) {
			return (code == SUCCESS);
		}
	}

	private final int connectionId;


	protected ResponsePacket(final int type, final int connectionId) {
		super(type);

		this.connectionId = connectionId;
	}

	@Nullable
	public static ResponsePacket parseResponse(@NonNull final ByteReader reader) throws Packet.PacketException {

		final int opCode = reader.readUnsignedByte();
		final CommandCode commandCode = CommandCode.fromCode(opCode);
		if(commandCode == null) {
			LOG.error("create invalid op code", opCode);
			return null;
		}

		// The byte after the opcode is read before dispatch, so each subclass constructor starts
		// reading at the reply body.
		final int connectionId = reader.readUnsignedByte();

		switch (commandCode) {
			case GET_HUB_HEIGHT:
				return new GetHubHeightPacket(connectionId, reader);
			case SET_HUB_HEIGHT:
				return new SetHubHeightPacket(connectionId, reader);
			case GET_WHEEL_BASE:
				return new GetWheelBasePacket(connectionId, reader);
			case SET_WHEEL_BASE:
				return new SetWheelBasePacket(connectionId, reader);
			case GET_TARGET_TILT:
				return new GetTargetTiltPacket(connectionId, reader);
			case SET_TARGET_TILT:
				return new SetTargetTiltPacket(connectionId, reader);
			case GET_TILT_MODE:
				return new GetTiltModePacket(connectionId, reader);
			case GET_TILT:
				return new GetTiltPacket(connectionId, reader);
			case GET_TILT_LIMITS:
				return new GetTiltLimitsPacket(connectionId, reader);
			case SET_ZERO_TILT_OFFSET:
				return new SetZeroTiltOffsetPacket(connectionId, reader);
			case GET_ZERO_TILT_OFFSET:
				return new GetZeroTiltOffsetPacket(connectionId, reader);
		}
		// Reached when the CommandCode has no case above; the message is logged and dropped as
		// null.
		PrefixLogger.logStatic("Unexpected op code " + commandCode);
		return null;
	}


	public int getConnectionId() {
		return this.connectionId;
	}

	public boolean isSuccess() {
		return ResponseFlags.isSuccessCode(this.connectionId);
	}
}
