/*
 * Decodes ATCP event messages. parseEvent reads a one-byte event code, maps it to an EventCode,
 * and hands the same reader to the matching subclass constructor. That constructor reads the
 * event's own fields from the bytes that follow. An unknown code is logged and yields null rather
 * than an exception, while subclass constructors may still throw Packet.PacketException.
 */
package atcp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

/**
 * Represents the base ATCP event packet.
 */
public abstract class EventPacket extends AtcpPacket {

	@NonNull
	private static final PrefixLogger LOG = new PrefixLogger("ATCPE_Packet");

	public enum EventCode {

		HUB_HEIGHT_CHANGED(1),
		WHEEL_BASE_CHANGED(2),
		TARGET_TILT_CHANGED(50),
		TILT_MODE_CHANGED(51),
		CURRENT_TILT_CHANGED(52),
		TILT_LIMITS_CHANGED(53),
		TILT_LIMITS_AVAILABLE(54),
		;

		/**
		 * Cached because values() returns a fresh array copy on every call, and fromCode scans
		 * this array on each lookup.
		 */
		@NonNull
		public static final EventCode[] VALUES = values();

		private final int code;

		EventCode(final int code) {
			this.code = code;
		}

		/**
		 * Codes are sparse (1, 2, then 50 to 54), so lookup is a linear scan; for example 52 gives
		 * CURRENT_TILT_CHANGED and 3 gives null.
		 */
		@Nullable
		public static EventCode fromCode(final int code) {
			for(final EventCode eventCode : VALUES) {

				if(eventCode.code == code) {
					return eventCode;
				}
			}
			return null;
		}

		@NonNull
		public static EventCode fromCodeOrDefault(final int code, @NonNull final EventCode defaultCode) {
			final EventCode eventCode= fromCode(code);
			return (eventCode != null) ? eventCode : defaultCode;
		}

		public int getCode() {
			return this.code;
		}
	}

	@NonNull
	private final EventCode eventCode;

	protected EventPacket(final int type, @NonNull final EventCode eventCode) {
		super(type);

		this.eventCode = eventCode;
	}

	@Nullable
	public static EventPacket parseEvent(@NonNull final ByteReader reader) throws Packet.PacketException {

		final int code = reader.readUnsignedByte();
		final EventCode eventCode = EventCode.fromCode(code);
		if(eventCode == null) {
			LOG.error("create invalid event code", code);
			return null;
		}

		switch (eventCode) {
			case HUB_HEIGHT_CHANGED:
				return new HubHeightChangedPacket(reader, eventCode);
			case WHEEL_BASE_CHANGED:
				return new WheelBaseChangedPacket(reader, eventCode);
			case TARGET_TILT_CHANGED:
				return new TargetTiltChangedPacket(reader, eventCode);
			case TILT_MODE_CHANGED:
				return new TiltModeChangedPacket(reader, eventCode);
			case CURRENT_TILT_CHANGED:
				return new TiltChangedPacket(reader, eventCode);
			case TILT_LIMITS_CHANGED:
				return new TiltLimitsChangedPacket(reader, eventCode);
			case TILT_LIMITS_AVAILABLE:
				return new TiltLimitsAvailablePacket(reader, eventCode);
		}
		// Reached only by an EventCode that has no case above, so a new constant needs its own
		// case before it can be parsed.
		PrefixLogger.logStatic("Unexpected event code " + eventCode);
		return null;
	}

	@NonNull
	public EventCode getEventCode() {
		return this.eventCode;
	}
}
