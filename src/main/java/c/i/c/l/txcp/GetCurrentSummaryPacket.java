/*
 * Decodes the response to a get-current-summary request. On success it holds a format byte and, if
 * bytes follow, a summary parsed with that format.
 */
package c.i.c.l.txcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class GetCurrentSummaryPacket extends Packet
{
	private final int format;
	private final TxcpSummary summary;



	public GetCurrentSummaryPacket(

		final ResponseCode responseCode,
		final ByteReader reader)
	{
		super(126, responseCode);
		// A failed response reads nothing and sets format to -1. Summary is null in that case,
		// when no bytes follow the format, or when ofCurrentSession rejects the format or fails.
		if (this.isSuccess())
		{
			this.format = reader.readUnsignedByte();
			if (reader.remaining() > 0)
			{
				this.summary = TxcpSummary.ofCurrentSession(format, reader);
			}
			else
			{
				this.summary = null;
			}
		}
		else
		{
			this.format = -1;
			this.summary = null;
		}
	}



	public int getFormat()
	{
		return this.format;
	}



	public TxcpSummary getSummary()
	{
		return this.summary;
	}



	@Override
	@NonNull
	public String toString()
	{
		return "TXCPR_GetCurrentSummaryPacket [format=" + this.format + ", summary=" + this.summary + ", getRspCode()=" + getRspCode() + "]";
	}



	/**
	 * 0x1F is the value of OpCodes.GET_CURRENT_SUMMARY.
	 */
	public static byte getRequestCode()
	{
		return 0x1F;
	}
}
