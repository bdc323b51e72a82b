/*
 * Adapts a blob transport packet, decoded by BlobUtils, into an app packet. It forwards id, data,
 * last flag and sequence number to the wrapped blob. This lets the same object act as a Packet for
 * the blob reassembly side and as an app packet elsewhere. Decoding failures are logged and give
 * null.
 */
package wsdr.clm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.Log2;
import app.transport.blob.Packet;
import app.transport.blob.BlobUtils;

public class ClmMessageBlobPacket
	extends app.packet.Packet
	implements Packet
{
	@NonNull
	private static final String tag = "WSD_ClmMessageBlobPacket";
	@NonNull
	private final Packet blob;

	/**
	 * Private, so instances come only from decode, and blob is always the non-null result of
	 * decodeBlobPacket.
	 */
	private ClmMessageBlobPacket(@NonNull Packet blob)
	{
		super(318);
		this.blob = blob;
	}

	public static ClmMessageBlobPacket decode(@NonNull ByteReader reader, boolean idPresent)
	{
		// idPresent is passed through unchanged, along with a fixed true for the second argument.
		// A null result ends decoding here.
		var blob = BlobUtils.decodeBlobPacket(reader, true, idPresent);
		if (blob == null) {
			Log2.logTagged(tag, "create decodePacketFromRaw FAILED");
			return null;
		}

		return new ClmMessageBlobPacket(blob);
	}

	// ---------------------------------

	@Override
	@Nullable
	public Integer getId()
	{
		return blob.getId();
	}

	@Override
	@NonNull
	public byte[] getData()
	{
		return blob.getData();
	}

	@Override
	public boolean isLast()
	{
		return blob.isLast();
	}

	@Override
	public int getSeq()
	{
		return blob.getSeq();
	}

	@Override
	@NonNull
	public String toString()
	{
		return "WSD_ClmMessageBlobPacket [" + blob + "]";
	}

}
