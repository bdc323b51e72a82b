/*
 * Handles the share-site auth-status exchange. A request is the GET_AUTH_STATUS opcode plus a
 * CloudService id byte, optionally followed by an AuthState code byte as written by
 * encodeReqWithStatus, and decodeReq reads back only the site byte. A response, parsed by
 * decodeRsp after the opcode has been consumed, carries the site byte and then the status byte and
 * becomes a GetShareSiteAuthStatusResponse. Each decoder returns null when a code is unknown or
 * reading throws.
 */
package ble.sharesite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.bolt.transfer.BoltDeviceService.AuthState;
import app.bolt.transfer.BoltDeviceService.CloudService;

public abstract class GetShareSiteAuthStatusPacket extends SharePacket {
	@NonNull
	private static final PrefixLogger log5 = new PrefixLogger("BGetShareSiteAuthStatusPacket");

	/**
	 * Reads site then status, the same order encodeReqWithStatus writes them after the opcode, so
	 * that method's bytes without the opcode decode here.
	 */
	@Nullable
	public static GetShareSiteAuthStatusResponse decodeRsp(@NonNull ByteReader reader) {
		try {
			int siteTypeCode = reader.readUnsignedByte();
			CloudService siteType = CloudService.fromId(siteTypeCode);
			if (siteType == null) {
				log5.error("decodeRsp invalid typeCode", siteTypeCode);
				return null;
			}

			int statusCode = reader.readUnsignedByte();
			AuthState status = AuthState.fromCode(statusCode);
			if (status == null) {
				log5.error("decodeRsp invalid statusCode", statusCode);
				return null;
			}
			return new GetShareSiteAuthStatusResponse(siteType, status);
		} catch (Exception e) {
			log5.error("decodeRsp Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] encodeReq(@NonNull CloudService siteType) {
		Encoder encoder = new Encoder();
		encoder.writeUInt8(OpCode.GET_AUTH_STATUS.getValue());
		encoder.writeUInt8(siteType.getId());
		return encoder.toByteArray();
	}

	public static byte[] encodeReqWithStatus(@NonNull CloudService siteType, @NonNull AuthState status) {
		Encoder encoder = new Encoder();
		encoder.writeUInt8(OpCode.GET_AUTH_STATUS.getValue());
		encoder.writeUInt8(siteType.getId());
		encoder.writeUInt8(status.getCode());
		return encoder.toByteArray();
	}

	/**
	 * Returns only the CloudService; a trailing status byte, if one was sent, is left unread in
	 * the reader.
	 */
	@Nullable
	public static CloudService decodeReq(@NonNull ByteReader reader) {
		try {
			int siteTypeCode = reader.readUnsignedByte();
			CloudService siteType = CloudService.fromId(siteTypeCode);
			if (siteType == null) {
				log5.error("decodeReq invalid typeCode", siteTypeCode);
				return null;
			}
			return siteType;
		} catch (Exception e) {
			log5.error("decodeReq Exception", e);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The private constructor limits subclasses to the nested response class; 156 is the packet
	 * type it passes up.
	 */
	private GetShareSiteAuthStatusPacket() {
		super(156);
	}

	public static class GetShareSiteAuthStatusResponse extends GetShareSiteAuthStatusPacket {
		@NonNull
		private final CloudService siteType;
		@NonNull
		private final AuthState status;

		public GetShareSiteAuthStatusResponse(@NonNull CloudService siteType, @NonNull AuthState status) {
			this.siteType = siteType;
			this.status = status;
		}

		@NonNull
		public CloudService getSiteType() {
			return siteType;
		}

		@NonNull
		public AuthState getStatus() {
			return status;
		}

		@Override
		@NonNull
		public String toString() {
			return "BGetShareSiteAuthStatusPacket.Rsp [siteType=" + siteType + ", status=" + status + "]";
		}
	}
}
