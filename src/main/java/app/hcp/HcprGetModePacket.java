/*
 * Decodes a GET_MODE response whose payload is one unsigned byte holding the mode. getOpCode
 * returns the matching op code, 3.
 */
package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class HcprGetModePacket extends HcprPacket {

	private final int mode;

	public HcprGetModePacket(int index, @NonNull ByteReader reader)
	{
		super(280, index);

		this.mode = reader.readUnsignedByte();
	}

	public int getMode()
	{
		return mode;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPR_GetModePacket [" + mode + "]";
	}

	public static byte getOpCode()
	{
		return HcprOpCodes.GET_MODE;
	}
}
