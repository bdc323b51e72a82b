/*
 * Decodes a GET_CONFIG response body: four one-byte zone values followed by two unsigned 16-bit
 * values. That is ten bytes after the op code and index that HcprPacket.parseOp has already read.
 */
package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

public class HcprGetConfigPacket extends HcprPacket {

	private final int hrZone1;
	private final int hrZone2;
	private final int hrZone3;
	private final int hrZone4;

	private final int minValue;
	private final int maxValue;

	/**
	 * The order of the reads must match the byte order on the wire; reading minValue before the
	 * zones would shift every value.
	 */
	protected HcprGetConfigPacket(int index, @NonNull ByteReader reader)
	{
		super(277, index);

		this.hrZone1 = reader.readUnsignedByte();
		this.hrZone2 = reader.readUnsignedByte();
		this.hrZone3 = reader.readUnsignedByte();
		this.hrZone4 = reader.readUnsignedByte();
		this.minValue = reader.readUnsignedShort();
		this.maxValue = reader.readUnsignedShort();
	}

	public int getMaxValue()
	{
		return maxValue;
	}

	public int getMinValue()
	{
		return minValue;
	}

	public int getHrZone1()
	{
		return hrZone1;
	}

	public int getHrZone2()
	{
		return hrZone2;
	}

	public int getHrZone3()
	{
		return hrZone3;
	}

	public int getHrZone4()
	{
		return hrZone4;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPR_GetConfigPacket [hr=[" + hrZone1 + " " +
			   hrZone2 + " " + hrZone3 + " " + hrZone4 + "] min=" + minValue + " max=" + maxValue + "]";
	}

	/**
	 * Returns 5; the int constant is a compile-time value that fits in a byte, so no cast is
	 * needed.
	 */
	public static byte getOpCode()
	{
		return HcprOpCodes.GET_CONFIG;
	}
}
