/*
 * Decodes control point messages from a ByteReader. parse reads one unsigned op code byte, maps it
 * through OpCode, and passes only RESPONSE on to ResponsePacket.parseResponse; any other code is
 * logged and yields null. Request builders in this package use OpCode as well, taking the first
 * byte of each outgoing payload from getCode.
 */
package c.i.c.l.g.cpmcontrol;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;

public abstract class ControlPointPacket extends Packet {

	protected static final byte OP_FLAG_0 = 0;
	protected static final byte OP_FLAG_1 = 1;
	protected static final byte OP_FLAG_2 = 2;
	protected static final byte OP_FLAG_2B = 2;
	protected static final byte OP_FLAG_3 = 3;

	public enum OpCode {

		NULL(0),
		SET_CUMMULATIVE_VALUE(1),
		UPDATE_SENSOR_LOCATION(2),
		REQUEST_SUPPORTED_SENSOR_LOCATIONS(3),
		SET_CRANK_LENGTH(4),
		REQUEST_CRANK_LENGTH(5),
		SET_CHAIN_LENGTH(6),
		REQUEST_CHAIN_LENGTH(7),
		SET_CHAIN_WEIGHT(8),
		REQUEST_CHAIN_WEIGHT(9),
		SET_SPAN_LENGTH(10),
		REQUEST_SPAN_LENGTH(11),
		START_SENSOR_OFFSET_COMPENSATION(12),
		MASK_CPM_PM_CHARACTERISTIC_CONTENT(13),
		REQUEST_SENSOR_SAMPLING_RATE(14),
		REQUEST_FACTORY_CALIBRATION_DATE(15),
		RESPONSE(32),
		;

		@NonNull
		private static final OpCode[] VALUES = values();

		@NonNull
		private static final SparseArray<OpCode> BY_CODE = new SparseArray<>();

		static {
			for (OpCode opCode : VALUES) {
				BY_CODE.put(opCode.getCode(), opCode);
			}
		}

		@NonNull
		public static OpCode fromCode(int code) {
			// An unmapped code, for example 20, returns NULL rather than null, so callers can
			// switch on the result without a null check.
			OpCode opCode = BY_CODE.get(code);
			return opCode != null ? opCode : NULL;
		}

		private final byte code;

		OpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}
	}

	public ControlPointPacket(int opCode) {
		super(opCode);
	}

	@Nullable
	public static ControlPointPacket parse(@NonNull ByteReader br) {
		final int opCodeVal = br.readUnsignedByte();
		final OpCode opCode = OpCode.fromCode(opCodeVal);
		switch (opCode) {
			case RESPONSE:
				return ResponsePacket.parseResponse(br);
			default:
				// Both values are logged because every unknown raw value maps to the same NULL
				// constant.
				LOG.error("create unrecognized op code", opCode, opCodeVal);
				return null;
		}
	}

	@NonNull
	private static final PrefixLogger LOG = new PrefixLogger("CPMCPS_Packet");

}
