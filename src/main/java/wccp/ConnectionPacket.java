/*
 * Base for WCCP connection replies, each carrying a ResponseCode and a connection id.
 * parseResponse decodes the bytes after a RESPONSE opcode. The first byte names the request being
 * answered and picks the subclass, and the second is the response code. A third byte, read only on
 * success, is the connection id.
 */
package wccp;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;

/**
 * Base WCCP connection response packet.
 */
public abstract class ConnectionPacket extends WccpPacket {

	@NonNull
	private final ResponseCode rspCode;
	private final int connectionId;

	/**
	 * WCCP response code indicating the connect result.
	 */
	public enum ResponseCode {

		/** Device does not support this request. */
		NOT_SUPPORTED(0x03),

		RESERVED(0x00),

		/** Operation was successful. */
		SUCCESS(0x01),

		/** Opcode was not recognized. */
		UNKNOWN_OPCODE(0x02),

		/** Unspecified error occurred. */
		UNSPECIFIED_ERROR(0x04),
		;

		/**
		 * Lookup goes through this map, so the declaration order of the constants does not matter;
		 * keys are signed bytes and match unsigned input only below 0x80.
		 */
		private static final SparseArray<ResponseCode> BY_VALUE = new SparseArray<>();

		static {
			for(final ResponseCode rspCode : ResponseCode.values()) {
				BY_VALUE.put(rspCode.getValue(), rspCode);
			}
		}

		private final byte value;

		ResponseCode(final int value) {
			this.value = (byte)value;
		}

		public byte getValue() {
			return this.value;
		}

		/**
		 * Unlisted values fall back to UNSPECIFIED_ERROR rather than null.
		 */
		public static ResponseCode fromValue(final int value) {
			final ResponseCode code = BY_VALUE.get(value);
			return (code != null) ? code : UNSPECIFIED_ERROR;
		}

		public boolean isSuccess() {
			return (this == SUCCESS);
		}
	}

	public ConnectionPacket(final int type, @NonNull final ResponseCode rspCode, final int connectionId) {
		super(type);

		this.rspCode = rspCode;
		this.connectionId = connectionId;
	}

	public int getConnectionId() {
		return this.connectionId;
	}

	@NonNull
	public ResponseCode getRspCode() {
		return this.rspCode;
	}

	@Nullable
	public static ConnectionPacket parseResponse(final byte[] payload) {

		final int opcode = ByteUtils.unsignedByte(payload[0]);
		final ResponseCode rspCode = ResponseCode.fromValue(ByteUtils.unsignedByte(payload[1]));
		final int connectionId;
		// Only a success reply's third byte is read, so a failure needs just two bytes and gets id
		// -1. For example, {0x03, 0x01, 0x07} yields a ConnectionUuidPacket with SUCCESS and id 7,
		// while {0x02, 0x04} yields a ConnectionInitPacket with UNSPECIFIED_ERROR and id -1.
		if(rspCode.isSuccess()) {
			connectionId = ByteUtils.unsignedByte(payload[2]);
		} else {
			connectionId = -1;
		}

		switch(opcode) {
			case Opcodes.INIT:
				return new ConnectionInitPacket(rspCode, connectionId);
			case Opcodes.UUID:
				return new ConnectionUuidPacket(rspCode, connectionId);
			case Opcodes.DEVICE_NAME:
				return new ConnectionDeviceNamePacket(rspCode, connectionId);
			case Opcodes.APP_NAME:
				return new ConnectionAppNamePacket(rspCode, connectionId);
			case Opcodes.CONFIRM:
				return new ConnectionConfirmPacket(rspCode, connectionId);
			default:
				return null;
		}
	}
}
