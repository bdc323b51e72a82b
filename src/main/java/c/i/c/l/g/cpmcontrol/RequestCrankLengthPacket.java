/*
 * Represents the reply to a crank length request and builds the one-byte request payload.
 */
package c.i.c.l.g.cpmcontrol;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class RequestCrankLengthPacket extends ResponsePacket {

	final private double crankLengthMm;

	public RequestCrankLengthPacket(int rspCode, @NonNull ByteReader br) {
		super(93, rspCode);
		// On success two bytes follow the response code; for example 0x5A then 0x01 give 346,
		// which is 173.0 mm.
		if (isSuccess()) {
			// low byte first, sent in half millimetres
			crankLengthMm = ((br.readUnsignedByte() | (br.readUnsignedByte() << 8)) / 2d);
		} else {
			// The value is -1 when the response code is not success, and no further bytes are
			// read.
			crankLengthMm = -1;
		}
	}

	public double getCrankLengthMm() {
		return crankLengthMm;
	}

	public static byte[] requestPayload() {
		byte[] payloadB = new byte[1];
		payloadB[0] = OpCode.REQUEST_CRANK_LENGTH.getCode();
		return payloadB;
	}

	@NonNull
	@Override
	public String toString() {
		return "CPMCPSR_RequestCrankLengthPacket [crankLengthMm=" + crankLengthMm + " rspCode=" + getRspCode() + "]";
	}

}
