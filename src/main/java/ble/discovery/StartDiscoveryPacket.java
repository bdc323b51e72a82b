/*
 * Builds the request bytes for starting device discovery and parses the reply into a
 * StartDiscoveryResponse that holds one status per transport. encodeReq writes the opcode, then
 * one code byte for BTLE and one for ANT, taken from the given DiscoveryResult. decodeRsp expects
 * a reader already past the opcode and reads the two status bytes back in the same BTLE-then-ANT
 * order.
 */
package ble.discovery;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import hardware.connector.DeviceConstants;
import app.discovery.DiscoveryResult;
import app.discovery.DiscoveryResult.DiscoveryStatus;

public abstract class StartDiscoveryPacket extends SensorPacket {
	@NonNull
	private static final PrefixLogger log = new PrefixLogger("BStartDiscoveryPacket");

	protected StartDiscoveryPacket() {
		// 168 is the packet type passed to SensorPacket; StartDiscoveryResponse gets it too
		// through its implicit super() call.
		super(168);
	}

	@NonNull
	public static byte[] encodeReq(@NonNull DiscoveryResult result) {
		Encoder encoder = new Encoder();
		encoder.writeUInt8(getOpCode());
		// Byte order is fixed at BTLE first, then ANT, and decodeRsp relies on that order when it
		// reads the reply.
		encoder.writeUInt8(result.getCallback(DeviceConstants.Transport.BTLE).getCode());
		encoder.writeUInt8(result.getCallback(DeviceConstants.Transport.ANT).getCode());
		return encoder.toByteArray();
	}

	@Nullable
	public static StartDiscoveryResponse decodeRsp(@NonNull ByteReader reader) {
		try {
			// results
			int btleResultCode = reader.readUnsignedByte();
			DiscoveryStatus btleStatus = DiscoveryStatus.fromCode(btleResultCode);
			// An unknown status code yields null rather than a half-filled result, so callers must
			// handle a null response.
			if (btleStatus == null) {
				log.error("decodeRsp invalid btleResultCode", btleResultCode);
				return null;
			}
			int antResultCode = reader.readUnsignedByte();
			DiscoveryStatus antStatus = DiscoveryStatus.fromCode(antResultCode);
			if (antStatus == null) {
				log.error("decodeRsp invalid antResultCode", antResultCode);
				return null;
			}
			DiscoveryResult result = new DiscoveryResult(btleStatus, antStatus);

			return new StartDiscoveryResponse(result);
		} catch (Exception e) {
			log.error("decodeRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	public static byte getOpCode() {
		return OpCodes.START_DISCOVERY;
	}

	public static class StartDiscoveryResponse extends StartDiscoveryPacket {
		@NonNull
		private final DiscoveryResult result;

		public StartDiscoveryResponse(@NonNull DiscoveryResult result) {
			this.result = result;
		}

		@NonNull
		public DiscoveryResult getResult() {
			return result;
		}

		@NonNull
		@Override
		public String toString() {
			return "BStartDiscoveryPacket.Rsp [result=" + result + "]";
		}
	}
}
