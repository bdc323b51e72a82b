/*
 * Encodes and decodes the rider-location message: opcode, a 16-bit rider id, a timestamp, then
 * latitude and longitude as floats. decodeReqRsp reads the fields in that order after the opcode
 * and returns an immutable SetRiderLocationPacket, or null if reading throws.
 */
package ble.sharesite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;

public class SetRiderLocationPacket extends SharePacket {
	@NonNull
	private static final PrefixLogger log6 = new PrefixLogger("BSetRiderLocationPacket");

	private final int riderId;
	private final long timestamp;
	private final float latitude;
	private final float longitude;

	private SetRiderLocationPacket(int riderId, long timestamp, float latitude, float longitude) {
		super(189);
		this.riderId = riderId;
		this.timestamp = timestamp;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static byte[] encodeReq(int riderId, long timestamp, float latitude, float longitude) {
		Encoder encoder = new Encoder();
		encoder.writeUInt8(OpCode.RIDER_LOC.getValue());
		// The id is written as an unsigned 16-bit field and read back with readUnsignedShort.
		encoder.writeUInt16(riderId);
		// The timestamp is written with writeEpochSeconds and read with readSecondsAsMillis, so
		// encodeReq and decodeReqRsp must change together if the time field changes.
		encoder.writeEpochSeconds(timestamp);
		// Latitude comes before longitude on the wire, and decodeReqRsp reads them in the same
		// order.
		encoder.writeFloat(latitude);
		encoder.writeFloat(longitude);
		return encoder.toByteArray();
	}

	@Nullable
	public static SetRiderLocationPacket decodeReqRsp(@NonNull ByteReader reader) {
		try {
			int riderId = reader.readUnsignedShort();
			long timestamp = reader.readSecondsAsMillis();
			float latitude = reader.readFloat();
			float longitude = reader.readFloat();
			return new SetRiderLocationPacket(riderId, timestamp, latitude, longitude);
		} catch (Exception e) {
			log6.error("decodeReqRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	public int getRiderId() {
		return riderId;
	}

	public float getLatitude() {
		return latitude;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public float getLongitude() {
		return longitude;
	}

	@NonNull
	@Override
	public String toString() {
		return "BSetRiderLocationPacket [" + riderId + " " + timestamp + " " + latitude + " " + longitude + "]";
	}
}
