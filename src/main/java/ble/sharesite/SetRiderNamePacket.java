/*
 * Encodes and decodes the rider-name message: opcode, a 16-bit rider id, a one-byte count, then
 * the name string. decodeReqRsp reads id, count and name in that order after the opcode and
 * returns null if reading throws.
 */
package ble.sharesite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class SetRiderNamePacket extends SharePacket {
	@NonNull
	private static final PrefixLogger log7 = new PrefixLogger("BSetRiderLocationPacket");

	private final int riderId;
	@NonNull
	private final String name;
	private final int count;

	private SetRiderNamePacket(int riderId, @NonNull String name, int count) {
		super(190);
		this.riderId = riderId;
		this.name = name;
		this.count = count;
	}

	public static byte[] encodeReq(int riderId, @NonNull String name, int count) {
		Encoder encoder = new Encoder();
		// The cut counts UTF-16 chars from String.length, not encoded bytes; for example, the
		// 20-char name "ABCDEFGHIJKLMNOPQRST" is sent as "ABCDEFGHIJKLMN".
		String name2 = (name.length() > 14) ? name.substring(0, 14) : name; // at most 14 characters
		encoder.writeUInt8(OpCode.RIDER_NAME.getValue());
		encoder.writeUInt16(riderId);
		// On the wire the count comes before the name, even though the constructor takes the name
		// first; decodeReqRsp follows the wire order.
		encoder.writeUInt8(count);
		encoder.writeString(name2);
		return encoder.toByteArray();
	}

	@Nullable
	public static SetRiderNamePacket decodeReqRsp(@NonNull ByteReader reader) {
		try {
			int riderId = reader.readUnsignedShort();
			int count = reader.readUnsignedByte();
			String name = reader.readString();
			return new SetRiderNamePacket(riderId, name, count);
		} catch (Exception e) {
			log7.error("decodeReqRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	public int getCount() {
		return count;
	}

	public int getRiderId() {
		return riderId;
	}

	@NonNull
	public String getName() {
		return name;
	}

	@NonNull
	@Override
	public String toString() {
		return "BSetRiderNamePacket [id=" + riderId + ", name=" + name + ", count=" + count + "]";
	}
}
