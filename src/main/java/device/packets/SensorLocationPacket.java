/*
 * Reads one unsigned byte as a sensor location code and keeps it raw. decode catches any
 * exception, logs it under TAG, prints the stack trace and returns null, so callers must handle a
 * null result.
 */
package device.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;

import app.log.Log2;

import app.packet.Packet;

public class SensorLocationPacket extends Packet {
	
	@NonNull
	private static final String TAG = "SensorLocationPacket";

	private final int location;

	public SensorLocationPacket(int location) {
		super(179);
		this.location = location;
	}
	
	@Nullable
	public static SensorLocationPacket decode(@NonNull ByteReader byteReader) {
		try {
			int location = byteReader.readUnsignedByte();
			return new SensorLocationPacket(location);
		} catch (Exception e) {
			Log2.e(TAG, "decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}
	
	@NonNull
    @Override
	public String toString() {
		return "SensorLocationPacket [" + location + "]";
	}

	public int getLocation() {
		return location;
	}
}
