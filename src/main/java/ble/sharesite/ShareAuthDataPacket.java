/*
 * Carries share-site authentication data as one space-separated string that may span several
 * packets. encodeReqParts joins the parts with single spaces, appends a zero byte and passes the
 * bytes, the site id and maxSize to BlobUtils.encodeBytesToPackets. On the receiving side
 * decodeReqPart parses a single chunk into a ShareAuthDataPart, while decodeReq takes a whole
 * Blob, uses its id as the site and splits its data back into parts. The acknowledgement is a
 * fixed four-byte message of opcode, site id, count and MessageResult code, written by encodeRsp
 * and read by decodeRsp after the opcode.
 */
package ble.sharesite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.PrefixLogger;
import app.util2.SafeList;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.Packet;
import app.bolt.transfer.BoltDeviceService.CloudService;
import app.bolt.transfer.BoltDeviceService.MessageResult;

public class ShareAuthDataPacket {
	/**
	 * Because a single space separates parts, no part may contain a space or be empty;
	 * encodeReqParts rejects both so that the split in decodeReq yields the same parts.
	 */
	private static final String DELIMITER = " ";
	private static final PrefixLogger log = new PrefixLogger("BShareAuthDataPacket");

	@Nullable
	public static ShareAuthDataRequest decodeReq(@NonNull Blob blob) {
		// The blob id carries the CloudService code; without it the request is rejected with null.
		Integer siteTypeCode = blob.getId();
		if (siteTypeCode == null) {
			log.error("decodeReq missing ID");
			return null;
		}
		CloudService siteType = CloudService.fromId(siteTypeCode);
		if (siteType == null) {
			log.error("decodeReq invalid bsstCode", siteTypeCode);
			return null;
		}

		// Get data and split
		String input = new String(blob.getData());
		// split treats the delimiter as a regex and drops trailing empty strings; for example,
		// "user pass" gives ["user", "pass"].
		String[] parts = input.split(DELIMITER);
		return new ShareAuthDataRequest(siteType, parts);
	}

	@Nullable
	public static ShareAuthDataPart decodeReqPart(@NonNull ByteReader reader) {
		try {
			// A null packet means the chunk could not be parsed; the chunk's id must also map to a
			// CloudService for it to be accepted.
			Packet packet = BlobUtils.decodeBlobPacketStr(reader, true);
			if (packet == null) {
				log.error("decodeReqPart decodeNullTerminatedPacket FAILED");
				return null;
			}
			Integer siteTypeCode = packet.getId();
			if (siteTypeCode == null) {
				log.error("decodeReqPart missing ID");
				return null;
			}
			CloudService siteType = CloudService.fromId(siteTypeCode);
			if (siteType == null) {
				log.error("decodeReqPart invalid bsstCode", siteTypeCode);
				return null;
			}

			// response
			return new ShareAuthDataPart(siteType, packet);
		} catch (Exception e) {
			log.error("decodeReqPart Exception", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	public static ShareAuthDataResponse decodeRsp(@NonNull ByteReader reader) {
		try {
			// site
			int siteTypeCode = reader.readUnsignedByte();
			CloudService siteType = CloudService.fromId(siteTypeCode);
			if (siteType == null) {
				log.error("decodeRsp invalid siteTypeCode", siteTypeCode);
				return null;
			}

			// count
			int count = reader.readUnsignedByte();

			// authResult
			int authResultCode = reader.readUnsignedByte();
			MessageResult result = MessageResult.fromCode(authResultCode);
			if (result == null) {
				log.error("decodeRsp invalid authResultCode", authResultCode);
				return null;
			}
			return new ShareAuthDataResponse(siteType, count, result);
		} catch (Exception e) {
			log.error("decodeRsp Exception", e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	@Nullable
	public static SafeList<byte[]> encodeReqParts(@NonNull CloudService siteType, @NonNull String[] parts, int maxSize) {

		// merge parts and add delimiters
		String input = "";
		for (String part : parts) {
			// Example: parts {"user", "pass"} build "user pass " here, and trim then leaves "user
			// pass", followed by a zero byte.
			if (part.contains(DELIMITER)) {
				PrefixLogger.logStatic("encodeReqParts delimiter found in input!");
				return null;
			}
			if (part.isEmpty()) {
				PrefixLogger.logStatic("encodeReqParts empty string found in input!");
				return null;
			}
			input += part + DELIMITER;
		}

		// remove final delimiter
		input = input.trim();

		Encoder encoder = new Encoder();
		encoder.writeBytes(input.getBytes());
		encoder.writeUInt8(0); // null terminator

		byte id = siteType.getId();
		byte opCode = SharePacket.OpCode.AUTH_DATA.getValue();
		// The site id becomes the packet id, which decodeReqPart and decodeReq later map back to a
		// CloudService.
		return BlobUtils.encodeBytesToPackets(encoder.toByteArray(), (int) id, 0, opCode, opCode, maxSize);
	}

	public static byte[] encodeRsp(@NonNull CloudService siteType, int count, @NonNull MessageResult result) {
		Encoder encoder = new Encoder();
		encoder.writeUInt8(SharePacket.OpCode.AUTH_DATA.getValue());
		encoder.writeUInt8(siteType.getId());
		encoder.writeUInt8(count);
		encoder.writeUInt8(result.getCode());
		return encoder.toByteArray();
	}

	/**
	 * Holds the decoded site and its split parts. getPart bounds-checks, so an index below 0 or at
	 * or past getPartCount returns null, and getPartOrDefault substitutes the given default in
	 * that case.
	 */
	public static class ShareAuthDataRequest {
		@NonNull
		private final CloudService siteType;
		@NonNull
		private final String[] parts;

		@NonNull
		public CloudService getSiteType() {
			return siteType;
		}

		@Nullable
		public String getPart(int i) {
			if (i < 0 || i >= parts.length)
				return null;
			return parts[i];
		}

		@NonNull
		public String getPartOrDefault(int i, @NonNull String defaultValue) {
			String value = getPart(i);
			return (value != null) ? value : defaultValue;
		}

		public int getPartCount() {
			return parts.length;
		}

		@Override
		public String toString() {
			return "BShareAuthDataPacket.Req [siteType=" + siteType + "]";
		}

		private ShareAuthDataRequest(@NonNull CloudService siteType, @NonNull String[] parts) {
			this.siteType = siteType;
			this.parts = parts;
		}
	}

	/**
	 * Extends SharePacket so that SharePacket.decodePacket can return it for AUTH_DATA; 153 is its
	 * packet type.
	 */
	public static class ShareAuthDataResponse extends SharePacket {
		@NonNull
		private final CloudService siteType;
		private final int count;
		@NonNull
		private final MessageResult result;

		@NonNull
		public CloudService getSiteType() {
			return siteType;
		}

		public int getCount() {
			return count;
		}

		@NonNull
		@Override
		public String toString() {
			return "BShareAuthDataPacket.Rsp [siteType=" + siteType + ", result=" + result + "]";
		}

		@NonNull
		public MessageResult getResult() {
			return result;
		}

		private ShareAuthDataResponse(@NonNull CloudService siteType, int count, @NonNull MessageResult result) {
			super(153);
			this.siteType = siteType;
			this.count = count;
			this.result = result;
		}
	}

	/**
	 * Wraps one decoded chunk together with its site and passes id, data, last flag and sequence
	 * straight through to the wrapped Packet.
	 */
	public static class ShareAuthDataPart implements Packet {
		@NonNull
		private final CloudService siteType;
		@NonNull
		private final Packet part;

		public ShareAuthDataPart(@NonNull CloudService siteType, @NonNull Packet part) {
			this.siteType = siteType;
			this.part = part;
		}

		@Override
		public Integer getId() {
			return part.getId();
		}

		@NonNull
		public CloudService getSiteType() {
			return siteType;
		}

		@NonNull
		@Override
		public byte[] getData() {
			return part.getData();
		}

		@Override
		public boolean isLast() {
			return part.isLast();
		}

		@Override
		public int getSeq() {
			return part.getSeq();
		}
	}
}
