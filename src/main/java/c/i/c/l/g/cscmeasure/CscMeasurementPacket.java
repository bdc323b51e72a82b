/*
 * Holds crank and wheel revolution counts together with their last event times in ticks. Values
 * come either directly from the constructors, optionally with a timestamp and log index, or
 * decoded from a flags-led byte layout. The CpmDataSource and CpmSensorData getters return -1 for
 * absent values, so callers check hasCrankRevs or hasWheelRevs first. Tick values are in 1/1024
 * second units.
 */
package c.i.c.l.g.cscmeasure;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.packet.Packet;
import app.trainer.cpm.CpmDataSource;
import app.trainer.cpm.CpmSensorData;

public class CscMeasurementPacket extends Packet implements CpmDataSource, CpmSensorData {

	@Nullable
	private final Integer crankRevs;
	@Nullable
	private final Integer crankRevsTicks;
	@Nullable
	private final Long wheelRevs;
	@Nullable
	private final Integer wheelRevsTicks;

	public CscMeasurementPacket(@Nullable Integer crankRevs, @Nullable Integer crankRevsTicks, @Nullable Long wheelRevs, @Nullable Integer wheelRevsTicks) {
		super(3);
		this.crankRevs = crankRevs;
		this.crankRevsTicks = crankRevsTicks;
		this.wheelRevs = wheelRevs;
		this.wheelRevsTicks = wheelRevsTicks;
	}

	public CscMeasurementPacket(long timestampMs, long loggedIdx, @Nullable Integer crankRevs, @Nullable Integer crankRevsTicks, @Nullable Long wheelRevs, @Nullable Integer wheelRevsTicks) {
		super(3, timestampMs, loggedIdx);
		this.crankRevs = crankRevs;
		this.crankRevsTicks = crankRevsTicks;
		this.wheelRevs = wheelRevs;
		this.wheelRevsTicks = wheelRevsTicks;
	}

	public CscMeasurementPacket(@NonNull ByteReader br) {
		super(3);
		// Bit 0 of the flags marks wheel data and bit 1 marks crank data; for example, 0x03 means
		// both blocks are present.
		int flags = br.readUnsignedByte();
		boolean hasWheelRevs = (flags & 0x01) > 0;
		boolean hasCrankRevs = (flags & 0x02) > 0;
		// The wheel block (a 4-byte count and a 2-byte tick) is read before the crank block (two
		// 2-byte values). Reading them in the other order would misalign every field.
		if (hasWheelRevs) {
			wheelRevs = br.readUnsignedInt32();
			wheelRevsTicks = br.readUnsignedShort();
		} else {
			this.wheelRevs = null;
			this.wheelRevsTicks = null;
		}

		if (hasCrankRevs) {
			crankRevs = br.readUnsignedShort();
			crankRevsTicks = br.readUnsignedShort();
		} else {
			this.crankRevs = null;
			this.crankRevsTicks = null;
		}
	}

	@Override
	public boolean hasCrankRevs() {
		return crankRevs != null;
	}

	@Override
	public int getCrankRevs() {
		// The mask keeps 16 bits, so a value of 70000 passed to a constructor is reported as 4464.
		return crankRevs != null ? crankRevs & 0xFFFF : -1;
	}

	@Override
	public int getCrankTicksPerSecond() {
		// The rate is fixed, so 512 ticks always equal 0.5 s, whatever the source of the data.
		return 1024;
	}

	@Override
	public int getCrankRevsTicks() {
		return crankRevsTicks != null ? crankRevsTicks : -1;
	}

	@Override
	public int getWheelTicksPerSecond() {
		return 1024;
	}

	@Override
	public boolean hasWheelRevs() {
		return wheelRevs != null;
	}


	@Override
	public long getWheelRevs() {
		// The mask makes the count unsigned 32-bit, so a Long of -1 from a constructor is reported
		// as 4294967295. A return of -1 therefore only ever means absent.
		return wheelRevs != null ? wheelRevs & 0xFFFFFFFFL : -1;
	}

	@Override
	public int getWheelRevsTicks() {
		return wheelRevsTicks != null ? wheelRevsTicks : -1;
	}

	@Override
	public int getCrankRevsTicksMax() {
		// Both maxima are the constant 64000, independent of the packet's contents.
		return 64000;
	}

	@Override
	public int getWheelRevsTicksMax() {
		return 64000;
	}

	@NonNull
	@Override
	public String toString() {
		return "CSCM_Packet [crankRevs=" + crankRevs + ", crankRevsTicks_1_1024Sec=" + crankRevsTicks + ", wheelRevs=" + wheelRevs + ", wheelRevsTicks_1_1024Sec=" + wheelRevsTicks
				+ "]";
	}

}
