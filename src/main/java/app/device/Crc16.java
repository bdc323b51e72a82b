/*
 * Computes a 16-bit checksum through the Checksum interface, folding each byte in as two 4-bit
 * nibbles, low nibble first, with a 16-entry table; reset() sets the running value back to zero.
 */
package app.device;

import java.util.zip.Checksum;

public class Crc16 implements Checksum {
		
	private static final int[] TABLE = new int[] {
	    0x0000, 0xCC01, 0xD801, 0x1400,
	    0xF001, 0x3C00, 0x2800, 0xE401,
	    0xA001, 0x6C00, 0x7800, 0xB401,
	    0x5000, 0x9C01, 0x8801, 0x4400
	}; 
	
	private int crc;
	
	public Crc16() {
		reset();
	}
	
	@Override
	public long getValue() {
		return crc;
	}

	@Override
	public void reset() {
		crc = 0;
	}

	@Override
	public void update(int b) {
		int tmp = TABLE[crc & 0xF];
		// Shifting out one nibble and masking to 12 bits keeps crc within 16 bits after the XOR.
		crc = (crc >> 4) & 0x0FFF;
		crc = crc ^ tmp ^ TABLE[b & 0xF];
		
		tmp = TABLE[crc & 0xF];
		crc = (crc >> 4) & 0x0FFF;
		crc = crc ^ tmp ^ TABLE[(b >> 4) & 0xF];
	}

	@Override
	public void update(byte[] bytes, int start, int length) {
		for (int i = start; i < start + length; i++) {
			update(bytes[i]);
		}
	}
	
}
