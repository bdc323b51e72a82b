package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * Represents a RESET_CONFIG packet, which carries no payload, so the constructor reads nothing
 * from the reader.
 */
public class HcprResetConfigPacket extends HcprPacket {

	protected HcprResetConfigPacket(int index, @NonNull ByteReader reader)
	{
		super(279, index);
	}

	/**
	 * Casting 240 to byte keeps the bit pattern 0xF0, which reads back as -16 when treated as a
	 * signed byte.
	 */
	public static byte getOpCode()
	{
		return (byte) HcprCodes.RESET_CONFIG;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPR_ResetConfigPacket []";
	}

}
