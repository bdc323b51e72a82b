/*
 * Wraps a device name taken from the reader's asString, with leading and trailing whitespace
 * trimmed, and returns it unchanged through getName.
 */
package device.packets;

import androidx.annotation.NonNull;

import app.codec.ByteReader;

import app.packet.Packet;

public class DeviceNamePacket extends Packet {
    
    @NonNull
	private final String name;
	
	public DeviceNamePacket(@NonNull ByteReader byteReader) {
		super(5);
		this.name = byteReader.asString().trim();
	}
	
	@NonNull
    @Override
	public String toString() {
		return "DeviceNamePacket [" + name + "]";
	}

	@NonNull
	public String getName() {
		return name;
	}
}
