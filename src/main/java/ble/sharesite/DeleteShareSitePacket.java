/*
 * Encodes and decodes the delete-share-site message, whose payload after the opcode is a single
 * byte naming a CloudService. One parser, decodeReqRsp, serves both directions, and
 * SharePacket.decodePacket calls it once the opcode byte has been consumed.
 */
package ble.sharesite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.bolt.transfer.BoltDeviceService.CloudService;

public class DeleteShareSitePacket extends SharePacket {
	@NonNull
	private static final PrefixLogger log4 = new PrefixLogger("BDeleteShareSitePacket");

	@NonNull
	private final CloudService siteType;

	private DeleteShareSitePacket(@NonNull CloudService siteType) {
		super(154);
		this.siteType = siteType;
	}

	public static byte[] encodeReq(@NonNull CloudService siteType) {
		Encoder encoder = new Encoder();
		encoder.writeUInt8(OpCode.DELETE_SHARE_SITE.getValue());
		// The site byte follows the opcode; decodeReqRsp reads it back with readUnsignedByte and
		// maps it through CloudService.fromId.
		encoder.writeUInt8(siteType.getId());
		return encoder.toByteArray();
	}

	@Nullable
	public static DeleteShareSitePacket decodeReqRsp(@NonNull ByteReader reader) {
		try {
			int siteTypeCode = reader.readUnsignedByte();
			CloudService siteType = CloudService.fromId(siteTypeCode);
			// An id that CloudService does not recognise returns null instead of throwing, so
			// callers must handle a missing packet.
			if (siteType == null) {
				log4.error("decodeReqRsp failed to decode BShareSiteType", siteTypeCode);
				return null;
			}
			return new DeleteShareSitePacket(siteType);
		} catch (Exception e) {
			log4.error("decodeReqRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	@NonNull
	public CloudService getSiteType() {
		return siteType;
	}

	@NonNull
	@Override
	public String toString() {
		return "BDeleteShareSitePacket [" + siteType + "]";
	}
}
