/*
 * Decodes a SET_MODE body of one unsigned byte and builds request bytes for setting a mode.
 */
package app.hcp;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.codec.Encoder;

public class HcprSetModePacket extends HcprPacket {

	private final int mode;

	public HcprSetModePacket(int index, @NonNull ByteReader reader)
	{
		super(281, index);

		this.mode = reader.readUnsignedByte();
	}

	/**
	 * Writes op code 4 as an unsigned byte, then the mode through the signed 16-bit writer; no
	 * index byte is written.
	 */
	static public byte[] encode(int mode)
	{
		final Encoder encoder = new Encoder();
		encoder.writeUInt8(HcprOpCodes.SET_MODE);
		encoder.writeScaledSInt16(mode);
		return encoder.toByteArray();
	}

	public int getMode()
	{
		return mode;
	}

	@NonNull
	@Override
	public String toString()
	{
		return "HCPR_SetModePacket [" + mode + "]";
	}
}
