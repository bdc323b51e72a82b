/*
 * Splits a list of 16-bit ids into command blocks and encodes each one. The first byte of a block
 * is 2 on the last block and 1 otherwise. It is followed by cmdId, a running block id, then each
 * id as uint16.
 */
package wsdr.clm;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

public class EnableClmTypesPacket
	extends WsdrPacket
{
	protected EnableClmTypesPacket(int cmdType, @NonNull ByteReader reader)
	{
		super(316, cmdType);
	}

	// ids are sent in blocks of at most 8
	@NonNull
	public static List<byte[]> encodeBlocks(@NonNull List<Integer> ids, int cmdId)
	{
		List<byte[]> result = new ArrayList<>();

		var itr = ids.iterator();

		// max is the index of the final id. For an empty list it is -1, the loop never runs, and
		// an empty list is returned.
		var max = ids.size() - 1;

		List<Integer> batch = new ArrayList<>();

		int blockId = 0;

		for (int i = 0; itr.hasNext(); i++) {
			batch.add(itr.next());

			// With 20 ids, blocks of 8, 8 and 4 are produced and only the third is marked last.
			// With exactly 8 ids, both conditions hold at index 7, giving one block marked last.
			if ((batch.size() == 8) || (i == max)) {
				var isLast = i == max;
				var bytes = encodeBlock(batch, blockId, cmdId, isLast);
				result.add(bytes);

				// The block id is a single byte, so after 255 it wraps to 0.
				blockId = (blockId + 1) & 0xff;
				batch.clear();
			}
		}

		return result;
	}

	@NonNull
	private static byte[] encodeBlock(
		@NonNull List<Integer> ids, int blockId, int cmdId,
		boolean isLast
	)
	{
		var blockSize = ids.size();
		// encodeBlocks never passes more than 8 ids; this guard reports and clamps to 8 if another
		// caller does.
		if (blockSize > 8) {
			Log2.reportAssertion(blockSize);
			blockSize = 8;
		}

		var encoder = new Encoder();

		if (isLast) {
			encoder.writeUInt8(2);
		}
		else {
			encoder.writeUInt8(1);
		}

		encoder.writeUInt8(cmdId);

		encoder.writeUInt8(blockId);

		if (blockSize > 0) {
			for (int i = 0; i < blockSize; i++) {
				encoder.writeUInt16(ids.get(i));
			}
		}

		return encoder.toByteArray();
	}

	@Override
	@NonNull
	public String toString()
	{
		return "WSDR_EnableClmTypesPacket [" + getCmdType() + "]";
	}

}
