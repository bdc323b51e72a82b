/*
 * Decodes a SET_CONFIG body with the same layout as the GET_CONFIG response (four one-byte zones,
 * then two 16-bit values) and builds outgoing SET_CONFIG bytes with encode. The fields are
 * declared in a different order from the read order, but only the constructor's sequence of reads
 * decides which bytes land in which field.
 */
package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class HcprSetConfigPacket extends HcprPacket {

	private final int minValue;
	private final int maxValue;

	private final int hrZone2;
	private final int hrZone3;
	private final int hrZone1;
	private final int hrZone4;

	protected HcprSetConfigPacket(int index, @NonNull ByteReader reader)
	{
		super(278, index);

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

	/**
	 * Writes op code 6 first, then the arguments in the order the constructor reads them back: the
	 * four zones, then the two 16-bit values. No index byte is written, and the result is the
	 * encoder's byte array.
	 */
	static public @NonNull byte[] encode(int zone1, int zone2, int zone3, int zone4, int minValue, int maxValue)
	{
		final Encoder encoder = new Encoder();
		encoder.writeScaledUInt8(HcprCodes.SET_CONFIG);
		encoder.writeScaledUInt8(zone1);
		encoder.writeScaledUInt8(zone2);
		encoder.writeScaledUInt8(zone3);
		encoder.writeScaledUInt8(zone4);
		encoder.writeScaledUInt16(minValue);
		encoder.writeScaledUInt16(maxValue);
		return encoder.toByteArray();
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPR_SetConfigPacket [hr=[" + hrZone1 + " " +
			   hrZone2 + " " + hrZone3 + " " + hrZone4 + "] min=" + minValue + " max=" + maxValue + "]";
	}
}
