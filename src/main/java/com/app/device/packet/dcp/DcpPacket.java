/*
 * Decodes display control messages. parse reads one op code byte, takes every remaining byte as
 * the payload and chooses a packet for the code. DISPLAY_STATE builds a DisplayStatePacket,
 * SET_PAGE builds a PageIndexPacket with a success code, and RESPONSE is handed to the dcpr Packet
 * parser. Other codes are logged and return null.
 */
package com.app.device.packet.dcp;

import android.util.SparseArray;

import app.codec.ByteReader;
import app.log.PrefixLogger;
import app.packet.Packet;
import device.protocol.dcpr.PageIndexPacket;

public abstract class DcpPacket extends Packet {

	protected DcpPacket(int packetType) {
		super(packetType);
	}

	private static final PrefixLogger LOG = new PrefixLogger("DCP_Packet");

	public enum DcpOpCode {

		NULL(0),
		RESPONSE(9),
		DISPLAY_STATE(1),
		GET_DISPLAY_STATE(4),
		SET_BACKLIGHT(2),
		GET_BACKLIGHT(5),
		SET_PAGE(3),
		GET_PAGE(6),
		SET_DATE(7),
		GET_DATE(8),
		SET_COLOR_INVERTED(10),
		GET_COLOR_INVERTED(11),
		GET_CONFIG_VERSIONS(12),
		SET_AUTO_PAGE_SCROLL(13),
		SET_DATE_DISPLAY_OPTIONS(14),
		GET_DATE_DISPLAY_OPTIONS(15),
		SET_SLEEP_ON_DISCONNECT(16),
		GET_SLEEP_ON_DISCONNECT(17),
		PLAY_SOUND(18),
		SET_NOTIFICATION_DISPLAY(19),
		GET_NOTIFICATION_DISPLAY(20),;

		private static final SparseArray<DcpOpCode> BY_CODE = new SparseArray<>();

		static {
			for (DcpOpCode opCode : values()) {
				BY_CODE.put(opCode.getCode(), opCode);
			}
		}

		/**
		 * Unlike the control point lookup, an unmapped code such as 21 returns null here.
		 */
		public static DcpOpCode fromCode(int code) {
			return BY_CODE.get(code);
		}

		private final byte code;

		DcpOpCode(int code) {
			this.code = (byte) code;
		}

		public byte getCode() {
			return code;
		}

	}

	public static DcpPacket parse(ByteReader br) {
		final DcpOpCode opCode = DcpOpCode.fromCode(br.readUnsignedByte());
		// The payload is read before the null check, so the reader is drained even when the code
		// is rejected.
		final byte[] payloadB = br.readRemainingBytes();
		if (opCode == null) {
			// codes missing from the lookup table have no enum value
			LOG.error("create unexpected DCP op code", opCode);
			return null;
		}
		switch (opCode) {
			case DISPLAY_STATE:
				return new DisplayStatePacket(payloadB);
			case SET_PAGE:
				// The incoming page index message carries no response code, so the packet is built
				// with 1 and SUCCESS.
				return new PageIndexPacket(payloadB, 1, device.protocol.dcpr.Packet.RspCode.SUCCESS);
			case RESPONSE:
				return device.protocol.dcpr.Packet.parse(payloadB);
			default:
				// Known codes that are not handled above, such as GET_PAGE, end up here.
				LOG.error("create unexpected DCP op code", opCode);
				return null;
		}
	}

}
