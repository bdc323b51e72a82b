/*
 * Encodes the one-byte stop-discovery request and produces an empty StopDiscoveryResponse, because
 * the reply carries no fields beyond the opcode. decodeReq reads nothing from the reader it is
 * given.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.log.PrefixLogger;

public abstract class StopDiscoveryPacket extends SensorPacket {
	@NonNull
	private static final PrefixLogger log = new PrefixLogger("StopDiscoveryPacket");

	protected StopDiscoveryPacket() {
		// 169 is the packet type handed to SensorPacket, which StopDiscoveryResponse inherits
		// through its implicit super() call.
		super(169);
	}

	@NonNull
	public static byte[] encodeReq() {
		return new byte[] {getOpCode()};
	}

	@Nullable
	public static StopDiscoveryResponse decodeReq(@NonNull ByteReader reader) {
		try {
			return new StopDiscoveryResponse();
		} catch (Exception e) {
			log.error("decodeReq Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	public static byte getOpCode() {
		return OpCodes.STOP_DISCOVERY;
	}

	public static class StopDiscoveryResponse extends StopDiscoveryPacket {
		public StopDiscoveryResponse() {
		}

		@NonNull
		@Override
		public String toString() {
			return "StopDiscoveryPacket.Rsp []";
		}
	}
}
