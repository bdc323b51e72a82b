/*
 * Decodes the reply to a set-target-tilt command and builds that command. Both directions carry
 * the tilt as a signed 16-bit count of hundredths.
 */
package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class SetTargetTiltPacket
	extends ResponsePacket
{
	private final double targetTilt;

	protected SetTargetTiltPacket(int responseCode, @NonNull ByteReader reader)
	{
		super(259, responseCode);
		// Dividing by 100.0 turns a raw -1234 into -12.34.
		targetTilt = reader.readShort() / 100.0;
	}

	public static byte[] encode(double targetTilt)
	{
		var encoder = new Encoder();
		encoder.writeUInt8(AtcpPacket.CommandCode.SET_TARGET_TILT.getCode());
		// The cast truncates toward zero: 12.349 becomes 1234 and -0.019 becomes -1, so digits
		// past the second decimal are lost.
		encoder.writeScaledSInt16((int)(targetTilt * 100));
		return encoder.toByteArray();
	}

	public double getTargetTilt()
	{
		return targetTilt;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "ATCPR_SetTargetTiltPacket [" + targetTilt + "]";
	}

}
