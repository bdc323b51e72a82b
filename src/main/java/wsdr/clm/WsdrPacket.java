/*
 * Base for WSDR command packets. It keeps the second header byte as cmdType. decode reads a type
 * byte and a cmdType byte, then builds the matching subclass. Only type 2 is recognised; other
 * types are logged and give null.
 */
package wsdr.clm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.packet.Packet;

public abstract class WsdrPacket
	extends Packet
{
	@NonNull
	private static final String tag = "WSDR_Packet";
	private final int cmdType;

	protected WsdrPacket(int ordinal, int cmdType)
	{
		super(ordinal);
		this.cmdType = cmdType;
	}

	// ---------------------------------

	@Nullable
	public static WsdrPacket decode(@NonNull ByteReader reader)
	{
		var type = reader.readUnsignedByte();
		// Both header bytes are consumed before the switch, so a subclass constructor receives the
		// reader already past them.
		var cmdType = reader.readUnsignedByte();

		switch (type) {
			case 2:
				return new EnableClmTypesPacket(cmdType, reader);
		}

		Log2.logTaggedInt(tag, "create unexpected cmdType", type);
		return null;
	}

	public int getCmdType()
	{
		return cmdType;
	}

	public boolean isRequest()
	{
		// A cmdType of 1 marks a request; any other value does not.
		return cmdType == 1;
	}

}
