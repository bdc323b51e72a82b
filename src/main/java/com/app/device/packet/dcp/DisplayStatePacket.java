/*
 * Decodes a display state payload into a timestamp, a page index and a button bitmask.
 */
package com.app.device.packet.dcp;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;
import app.display2.ButtonFlags;

public class DisplayStatePacket extends DcpPacket {

	private final int pageIndex;
	private final int buttonState;
	private final int timestamp;

	public DisplayStatePacket(byte[] data) {
		super(74);

		// The layout is a 16-bit little endian timestamp at bytes 0 to 1, the page at byte 2 and
		// the buttons at bytes 3 to 4. A payload shorter than five bytes throws
		// ArrayIndexOutOfBoundsException, and extra bytes are ignored.
		timestamp = ByteUtils.unsignedShortLE(data[0], data[1]);
		pageIndex = ByteUtils.unsignedByte(data[2]);
		buttonState = ByteUtils.unsignedShortLE(data[3], data[4]);
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getTimestamp() {
		return timestamp;
	}

	public boolean isButtonPressed(int button) {
		// Any shared bit counts as pressed; for example, a state of 0x0004 with button 0x0004
		// gives true.
		return ((button & buttonState) > 0);
	}

	@NonNull
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Each flag in ButtonFlags.ALL is listed with its pressed state.
		for (int button : ButtonFlags.ALL) {
			sb.append(button).append(":").append(isButtonPressed(button)).append(", ");
		}
		return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttonState=" + buttonState + ", timestamp=" + timestamp + ", " + sb.toString().trim() + "]";
	}
}
