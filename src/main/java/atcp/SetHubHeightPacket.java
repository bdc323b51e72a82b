/*
 * Decodes the reply to a set-hub-height command and builds that command. Both directions carry the
 * height as an unsigned 16-bit value. On the wire, the command is the byte 2 followed by the
 * height.
 */
package atcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class SetHubHeightPacket
	extends ResponsePacket
{
	private final int hubHeight;

	protected SetHubHeightPacket(int responseCode, @NonNull ByteReader reader)
	{
		super(255, responseCode);
		// Reads two bytes after whatever the caller has already consumed, giving 0 to 65535.
		hubHeight = reader.readUnsignedShort();
	}

	public static byte[] encode(int hubHeight)
	{
		var encoder = new Encoder();

		encoder.writeUInt8(AtcpPacket.CommandCode.SET_HUB_HEIGHT.getCode());
		encoder.writeUInt16(hubHeight);

		return encoder.toByteArray();
	}

	public int getHubHeight()
	{
		return hubHeight;
	}

	@Override
	@NonNull
	public String toString()
	{
		return "ATCPR_SetHubHeightPacket [" + hubHeight + "]";
	}

}
