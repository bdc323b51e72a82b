/*
 * Decodes a WCCP confirm message into a packet of type 101 that holds a connection id and a
 * ConfirmResult. The constructor takes the bytes that follow the opcode, as WccpPacket.parse
 * supplies them, and needs at least two of them: the id first, then the result.
 */
package wccp;

import android.util.SparseArray;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;
import app.packet.Packet;

/**
 * Represents the WCCP connection confirmation packet.
 */
public class ConnectionConfirmReplyPacket extends Packet {

	/**
	 * WCCP connection confirmation result.
	 */
	public enum ConfirmResult {

		UNKNOWN(0x00),

		/** Operation was successful. */
		SUCCESS(0x01),
		/** User rejected operation. */
		USER_REJECT(0x02),
		/** App already connected. */
		APP_CONNECTED(0x03),
		;

		/**
		 * Keys are the signed byte values, which match the unsigned lookups in fromValue only
		 * while every value stays below 0x80.
		 */
		private static final SparseArray<ConfirmResult> BY_VALUE = new SparseArray<>();

		static {
			for(final ConfirmResult rspCode : ConfirmResult.values()) {
				BY_VALUE.put(rspCode.getValue(), rspCode);
			}
		}

		private final byte value;

		ConfirmResult(final int value) {
			this.value = (byte)value;
		}

		public byte getValue() {
			return this.value;
		}

		/**
		 * Any value without a constant, such as 5, maps to UNKNOWN instead of null.
		 */
		public static ConfirmResult fromValue(final int value) {
			final ConfirmResult code = BY_VALUE.get(value);
			return (code != null) ? code : UNKNOWN;
		}

		public boolean isSuccess() {
			return (this == SUCCESS);
		}
	}

	private final int connectionId;
	private final ConfirmResult result;


	public ConnectionConfirmReplyPacket(final byte[] payload) {

		super(101);

		this.connectionId = ByteUtils.unsignedByte(payload[0]);
		this.result = ConfirmResult.fromValue(ByteUtils.unsignedByte(payload[1]));
	}

	public int getConnectionId() {
		return this.connectionId;
	}

	public ConfirmResult getResult() {
		return this.result;
	}

	@NonNull
	@Override
	public String toString() {
		return "WCCP_ConnectionConfirmPacket [connectionId=" + this.connectionId + ", result=" + this.result + "]";
	}
}
