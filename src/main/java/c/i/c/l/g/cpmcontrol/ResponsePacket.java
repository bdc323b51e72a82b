/*
 * Interprets a response. ControlPointPacket.parse has already consumed the RESPONSE byte, so
 * parseResponse next reads the op code being answered and then the response code. It picks the
 * subclass for that op code, and the subclass constructor reads any bytes that remain.
 */
package c.i.c.l.g.cpmcontrol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class ResponsePacket extends ControlPointPacket {

	/**
	 * Response codes of control point responses.
	 */
	public static class ResponseCodes {

		public static final int CODE_3 = 3;
		public static final int CODE_0 = 0;
		public static final int CODE_2 = 2;
		public static final int CODE_4 = 4;
		public static final int SUCCESS = 1;
		public static final int CODE_5 = 5;

		/**
		 * Source retention means this marker annotation is dropped from class files.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface ResponseCodeMarker {
		}
	}

	final private int rspCode;

	public ResponsePacket(int opCode, int rspCode) {
		super(opCode);
		this.rspCode = rspCode;
	}

	public int getRspCode() {
		return rspCode;
	}

	public boolean isSuccess() {
		// Only code 1 counts as success; every other code, known or not, is a failure.
		return rspCode == ResponseCodes.SUCCESS;
	}

	@Nullable
	public static ResponsePacket parseResponse(@NonNull ByteReader br) {
		// The order of the two reads matches the wire format: the answered op code comes before
		// the response code.
		final OpCode opCode = OpCode.fromCode(br.readUnsignedByte());
		final int rspCodeVal = br.readUnsignedByte();
		switch (opCode) {
			case START_SENSOR_OFFSET_COMPENSATION:
				return new StartSensorOffsetPacket(rspCodeVal, br);
			case SET_CRANK_LENGTH:
				return new SetCrankLengthPacket(rspCodeVal);
			case REQUEST_CRANK_LENGTH:
				return new RequestCrankLengthPacket(rspCodeVal, br);
			default:
				// Other answered op codes, including NULL for unknown values, return null without
				// logging.
				return null;
		}
	}

}
