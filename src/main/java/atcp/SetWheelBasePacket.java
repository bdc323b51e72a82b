/*
 * Decodes the reply to a set-wheel-base command and builds that command. Both directions carry the
 * wheel base as an unsigned 16-bit value, after command byte 4 when encoding.
 */
package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class SetWheelBasePacket
	extends ResponsePacket
{
	private final int wheelBase;

	protected SetWheelBasePacket(int responseCode, @NonNull ByteReader reader)
	{
		super(257, responseCode);
		// Reads two bytes as unsigned, so the value always lies in 0 to 65535.
		wheelBase = reader.readUnsignedShort();
	}

	@NonNull
	public static byte[] encode(int wheelBase)
	{
		var encoder = new Encoder();

		encoder.writeUInt8(AtcpPacket.CommandCode.SET_WHEEL_BASE.getCode());
		encoder.writeUInt16(wheelBase);

		return encoder.toByteArray();
	}

	public int getWheelBase()
	{
		return wheelBase;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "ATCPR_SetWheelBasePacket [" + wheelBase + "]";
	}

}
