/*
 * Keeps every byte left in the reader as one message body, returns that same array from getData,
 * and shows a preview of it in toString.
 */
package wsdr.clm;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.log.LogFormat;

public class ClmMessageSinglePacket
	extends app.packet.Packet
{
	@NonNull
	private final byte[] data;

	protected ClmMessageSinglePacket(@NonNull ByteReader reader)
	{
		super(317);
		// Takes all remaining bytes, so this must be the last read on the reader.
		data = reader.readRemainingBytes();
	}

	@Override
	@NonNull
	public String toString()
	{
		return "WSD_ClmMessageSinglePacket [" + LogFormat.bytesPreview(data) + "]";
	}

	@NonNull
	public byte[] getData()
	{
		return data;
	}

}
