/*
 * Decodes four unsigned shorts into preferred connection parameters: two interval bounds converted
 * to milliseconds, then a latency count and a timeout multiplier that are both kept raw. decode is
 * the parsing entry point; the constructor takes values that are already converted. decode logs
 * any exception and returns null instead of throwing, so callers must check for null.
 */
package device.packets;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;

import app.log.PrefixLogger;

import app.packet.Packet;

public class PeriphPrefConnParamPacket extends Packet {

	@NonNull
	private static final PrefixLogger LOG = new PrefixLogger("PeriphPrefConnParamPacket");

	private final float minConnIntervalMs;
	private final float maxConnIntervalMs;
	private final int slaveLatency;
	private final int timeoutMultiplier;

	/**
	 * Values are stored exactly as given, with no range or ordering checks between min and max.
	 */
	public PeriphPrefConnParamPacket(float minConnIntervalMs, float maxConnIntervalMs, int slaveLat, int timeoutMutliplier) {
		super(180);
		this.minConnIntervalMs = minConnIntervalMs;
		this.maxConnIntervalMs = maxConnIntervalMs;
		this.slaveLatency = slaveLat;
		this.timeoutMultiplier = timeoutMutliplier;
	}

	@Nullable
	public static PeriphPrefConnParamPacket decode(@NonNull ByteReader byteReader) {
		try {
			// Intervals arrive in units of 1.25 ms
			float min = byteReader.readUnsignedShort()  * 1.25f;
			// The max bound uses the same scale as min. A raw 24 gives 24 * 1.25 = 30.0 ms, and a
			// raw 65535 gives 81918.75 ms, which a float holds exactly.
			float max =byteReader.readUnsignedShort() * 1.25f;
			// Latency and timeout are not scaled. The read order min, max, latency, timeout fixes
			// the field layout on the wire.
			int slaveLatency = byteReader.readUnsignedShort();
			int timeout = byteReader.readUnsignedShort();
			return new PeriphPrefConnParamPacket(min, max, slaveLatency, timeout);
		} catch (Exception e) {
			// The error is both logged and printed to stderr, then swallowed. A reader that runs
			// short partway through yields null, never a partly filled packet.
			LOG.e("decode Exception", e);
			e.printStackTrace();
			return null;
		}
	}

	public float getMinConnIntervalMs() {
		return minConnIntervalMs;
	}

	public float getMaxConnIntervalMs() {
		return maxConnIntervalMs;
	}

	public int getSlaveLatency() {
		return slaveLatency;
	}

	public int getTimeoutMultiplier() {
		return timeoutMultiplier;
	}

	@NonNull
	@Override
	public String toString() {
		return "PeriphPrefConnParamPacket [minConnIntervalMs=" + minConnIntervalMs + ", maxConnIntervalMs=" + maxConnIntervalMs + ", slaveLat=" + slaveLatency + ", timeoutMutliplier=" + timeoutMultiplier + "]";
	}
}
