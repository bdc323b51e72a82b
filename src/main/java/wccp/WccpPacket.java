/*
 * Entry point for incoming WCCP messages. parse reads a one-byte opcode, takes every remaining
 * byte as the payload, and picks the packet class from the opcode. RESPONSE and CONFIRM payloads
 * are decoded further, and PING and SHUTDOWN ignore theirs. Any other opcode is logged and returns
 * null.
 */
package wccp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import app.codec.ByteReader;
import app.log.Log2;
import app.packet.Packet;

/**
 * Base WCCP packet.
 */
public abstract class WccpPacket extends Packet {

	@NonNull
	private static final String TAG = "WCCP_Packet";

	public static class Opcodes {
		/**
		 * Source-only marker for int values drawn from these opcodes; nothing checks it at
		 * runtime.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Opcode {}

		public static final int RESERVED = 0x00;
		public static final int RESPONSE = 0x01;
		public static final int INIT = 0x02;
		public static final int UUID = 0x03;
		public static final int DEVICE_NAME = 0x04;
		public static final int APP_NAME = 0x05;
		public static final int CONFIRM = 0x06;
		public static final int SHUTDOWN = 0x07;
		public static final int RESERVED_8 = 0x08;
		public static final int PING = 0x09;
	}

	protected WccpPacket(final int type) {
		super(type);
	}

	@Nullable
	public static Packet parse(final ByteReader reader) {

		final int opcode = reader.readUnsignedByte();
		final byte[] payload = reader.readRemainingBytes();

		switch(opcode) {
			case Opcodes.RESPONSE:
				// May itself return null when the answered opcode is not recognised.
				return ConnectionPacket.parseResponse(payload);
			case Opcodes.PING:
				return new PingPacket();
			case Opcodes.CONFIRM:
				return new ConnectionConfirmReplyPacket(payload);
			case Opcodes.SHUTDOWN:
				return new ShutdownPacket();
			default:
				Log2.warn(TAG, "create opCode not supported", opcode);
				return null;
		}
	}
}
