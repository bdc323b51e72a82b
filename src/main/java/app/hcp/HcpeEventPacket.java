/*
 * Reads an event code byte that follows the HCPE type byte. When it equals SETTINGS_EVENT (1), it
 * builds a settings packet from the remaining bytes; every other code is logged and gives null.
 */
package app.hcp;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** HCPE Events Packets */
public abstract class HcpeEventPacket extends HcpPacket {

	public static class EventCodes
	{
		@IntDef({
			SETTINGS_EVENT
		})
		@Retention(RetentionPolicy.SOURCE)
		public @interface EventCodeDef {}

		public static final int SETTINGS_EVENT = 1;
	}

	@NonNull
	private static final String TAG = "HCPE_Packet";

	protected HcpeEventPacket(int pcode, int index)
	{
		super(pcode);
		mIndex = index;
	}

	private final int mIndex;

	public int getIndex()
	{
		return mIndex;
	}

	/**
	 * The reader must be positioned just after the type byte. The event code is passed on as the
	 * index argument, so a settings packet's getIndex returns 1.
	 */
	public static @Nullable HcpeEventPacket parseEvent(@NonNull ByteReader reader)
	{
		final int eventCode = reader.readUnsignedByte();
		if (eventCode != EventCodes.SETTINGS_EVENT)
		{
			Log2.error(TAG, "create invalid event code", eventCode);
			return null;
		}

		return new HcpeSettingsPacket(eventCode, reader);
	}
}
