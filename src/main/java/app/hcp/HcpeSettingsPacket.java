package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

/**
 * Holds two settings, each read as one unsigned byte in order, so the reader advances exactly two
 * bytes. The first setting is kept as a double, and the constant 302 is passed to Packet as the
 * packet code.
 */
public class HcpeSettingsPacket extends HcpeEventPacket {

	private final double settingOne;
	private final int settingTwo;

	protected HcpeSettingsPacket(int index, @NonNull ByteReader reader)
	{
		super(302, index);

		this.settingOne = reader.readUnsignedByte();
		this.settingTwo = reader.readUnsignedByte();
	}

	public double getSettingOne()
	{
		return settingOne;
	}

	public int getSettingTwo()
	{
		return settingTwo;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPE_SettingsPacket [" + settingOne + " " +
			   settingTwo + "]";
	}
}
