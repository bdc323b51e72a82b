/*
 * Decodes the reply to a set-zero-tilt-offset command and builds that command. The offset travels
 * as a signed 16-bit count of hundredths and is held as a float.
 */
package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class SetZeroTiltOffsetPacket
	extends ResponsePacket
{
	private final float zeroTiltOffset;
	
	protected SetZeroTiltOffsetPacket(int responseCode, @NonNull ByteReader reader)
	{
		super(309, responseCode);
		// Float division: a raw 250 becomes 2.5f and a raw -5 becomes -0.05f.
		zeroTiltOffset = reader.readShort() / 100.f;
	}

	public static byte[] encode(float zeroTiltOffset)
	{
		var encoder = new Encoder();

		encoder.writeUInt8(AtcpPacket.CommandCode.SET_ZERO_TILT_OFFSET.getCode());
		// Scaling by 100 and casting truncates toward zero, so any fraction of a hundredth is
		// dropped before writing.
		encoder.writeScaledSInt16((int)(zeroTiltOffset * 100));

		return encoder.toByteArray();
	}

	public float getZeroTiltOffset()
	{
		return zeroTiltOffset;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "ATCPR_SetZeroTiltOffsetPacket [" + zeroTiltOffset + "]";
	}

}
