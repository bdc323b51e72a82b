/*
 * Decodes the reply to a start sensor offset compensation request. The constructor picks one of
 * two layouts based on how many bytes remain after the response code. The ValueSnapshot getters
 * expose strainOffset as A, temperature as B and strainTicks as C, and each of these is -1 when
 * its field was not present.
 */
package c.i.c.l.g.cpmcontrol;

import androidx.annotation.NonNull;

import app.codec.ByteReader;
import app.device.api.ValueSource;

public class StartSensorOffsetPacket extends ResponsePacket implements ValueSource.ValueSnapshot {

	final private int strainTicks;
	final private int temperatureDegC;
	final private int strainOffset;

	/**
	 * A reply carries strain and temperature only when its sensor ID equals one of these two
	 * values.
	 */
	private static final int SENSOR_ID_A = 442;
	private static final int SENSOR_ID_B = 508;

	public StartSensorOffsetPacket(int rspCode, @NonNull ByteReader br) {
		super(91, rspCode);

		int remainingBytes = br.remaining();
		// Exactly four bytes is the layout without an offset: one skipped byte, two bytes of
		// strain ticks, then one byte of temperature.
		if (remainingBytes == 4) {
			br.readUnsignedByte(); // skipped byte
			strainTicks = br.readUnsignedShort();
			temperatureDegC = br.readUnsignedByte();
			strainOffset = -1;
		} else {
			// Any other length starts with the offset. If nothing follows it, ticks and
			// temperature are -1.
			strainOffset = br.readUnsignedShort();
			if (br.remaining() > 0) {
				int sensorID = br.readUnsignedShort();
				br.readUnsignedByte(); // skipped byte

				// When the ID is unknown, the bytes after the skipped byte are left unread and
				// both values are -1.
				if ((sensorID == SENSOR_ID_B) || (sensorID == SENSOR_ID_A)) {
					strainTicks = br.readUnsignedShort();
					this.temperatureDegC = br.readUnsignedByte();
				} else {
					strainTicks = -1;
					this.temperatureDegC = -1;
				}
			} else {
				strainTicks = -1;
				temperatureDegC = -1;
			}
		}
	}

	@Override
	public int getValueA() {
		return strainOffset;
	}

	@Override
	public int getValueB() {
		return temperatureDegC;
	}

	@Override
	public int getValueC() {
		return strainTicks;
	}

	public static byte[] startPayload() {
		byte[] payloadB = new byte[1];
		payloadB[0] = OpCode.START_SENSOR_OFFSET_COMPENSATION.getCode();
		return payloadB;
	}

	@NonNull
	@Override
	public String toString() {
		return "CPMCPSR_StartSensorOffsetPacket [strainTicks=" + strainTicks + ", temperatureDegC=" + temperatureDegC + ", getRspCode()=" + getRspCode() + "]";
	}

}
