/*
 * Builds the set crank length request and represents its reply, which carries only a response
 * code.
 */
package c.i.c.l.g.cpmcontrol;

import androidx.annotation.NonNull;

public class SetCrankLengthPacket extends ResponsePacket {

	@NonNull
	public static byte[] buildPayload(double crankLengthPref) {

		// Lengths are sent in half millimetres and rounded, so 172.5 mm becomes 345.
		int crankLengthInt = (int) (double) Math.round(crankLengthPref * 2);

		byte[] payloadB = new byte[3];
		payloadB[0] = OpCode.SET_CRANK_LENGTH.getCode();
		// Little endian: 345 is 0x0159 and goes out as 0x59 then 0x01. Only the low 16 bits are
		// sent.
		payloadB[1] = (byte) crankLengthInt;
		payloadB[2] = (byte) (crankLengthInt >> 8);
		return payloadB;
	}

	public SetCrankLengthPacket(int rspCode) {
		super(92, rspCode);
	}

	@NonNull
	@Override
	public String toString() {
		return "CPMCPSR_SetCrankLengthPacket [getRspCode()=" + getRspCode() + "]";
	}

}
