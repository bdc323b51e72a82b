/*
 * Dispatches incoming share messages: decodePacket reads the first byte as an OpCode and hands the
 * rest of the reader to the matching class's decoder. It returns null for bytes with no OpCode and
 * for UNKNOWN_OP_CODE. OpCode maps each wire byte to its constant through a SparseArray that is
 * filled once when the enum loads.
 */
package ble.sharesite;

import android.util.SparseArray;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.transport.PacketBase;

public abstract class SharePacket extends PacketBase {
	private static final PrefixLogger log = new PrefixLogger("BSharePacket");

	public SharePacket(int type) {
		super(type);
	}

	public static SharePacket decodePacket(ByteReader reader) {
		// opcode
		int opCodeInt = reader.readUnsignedByte();
		OpCode opCode = OpCode.fromValue(opCodeInt);
		if (opCode == null) {
			log.error("Unrecognized opcode", opCodeInt);
			return null;
		}

		// response
		switch (opCode) {
			case GET_AUTH_STATUS:
				return GetShareSiteAuthStatusPacket.decodeRsp(reader);
			case DELETE_SHARE_SITE:
				return DeleteShareSitePacket.decodeReqRsp(reader);
			case AUTH_DATA:
				// For AUTH_DATA this path parses only the short acknowledgement; chunked auth data
				// goes through ShareAuthDataPacket.decodeReqPart instead.
				return ShareAuthDataPacket.decodeRsp(reader);
			case RIDER_LOC:
				return SetRiderLocationPacket.decodeReqRsp(reader);
			case RIDER_NAME:
				return SetRiderNamePacket.decodeReqRsp(reader);
			case UNKNOWN_OP_CODE:
				log.error("create UNKNOWN_OP_CODE received");
				return null;
		}
		throw new AssertionError(opCode.name());
	}

	public enum OpCode {
		AUTH_DATA(0),
		DELETE_SHARE_SITE(1),
		GET_AUTH_STATUS(2),
		RIDER_LOC(3),
		RIDER_NAME(4),
		UNKNOWN_OP_CODE(5);

		private final byte value;
		private static SparseArray<OpCode> codesByValue = new SparseArray<>();
		static {
			for (OpCode opCode : OpCode.values()) {
				// A duplicate value makes class initialisation fail, so each byte maps to exactly
				// one constant.
				if (codesByValue.indexOfKey(opCode.value) >= 0)
					throw new AssertionError("Non unique code");
				codesByValue.put(opCode.value, opCode);
			}
		}

		OpCode(int value) {
			this.value = (byte)value;
		}

		public static OpCode fromValue(int value) {
			// SparseArray.get returns null for an absent key; for example, 9 gives null, which
			// decodePacket logs as an unrecognised opcode.
			return codesByValue.get(value);
		}

		public byte getValue() {
			return value;
		}
	}
}
