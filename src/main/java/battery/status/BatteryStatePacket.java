/*
 * Presents per-component battery levels and voltages, keyed by DeviceInfoKey, through the
 * SpeedData interface. Two caller-supplied maps are stored as they are. Every query reads them on
 * demand: direct lookups, a scan for the highest voltage, and a scan for the worst level, with
 * getLevel defaulting to UNKNOWN.
 */
package battery.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.KeyedMap;
import app.util2.ListWrapper;
import app.device.api.DeviceInfoKey;
import app.device.api.SpeedSensor.BatteryLevel;
import app.device.api.SpeedSensor.SpeedData;
import app.packet.Packet;

public class BatteryStatePacket
	extends Packet
	implements SpeedData
{
	private final int batteryIndex;

	@NonNull
	private final KeyedMap<DeviceInfoKey, BatteryLevel> stateMap;

	@NonNull
	private final KeyedMap<DeviceInfoKey, Float> powerMap;

	public BatteryStatePacket(
		int batteryIndex,
		@NonNull KeyedMap<DeviceInfoKey, BatteryLevel> stateMap,
		@NonNull KeyedMap<DeviceInfoKey, Float> powerMap
	)
	{
		super(206);

		this.batteryIndex = batteryIndex;
		// The maps are kept by reference, so getLevels hands out this same instance.
		this.stateMap = stateMap;
		this.powerMap = powerMap;
	}

	@Override
	@NonNull
	public KeyedMap<DeviceInfoKey, BatteryLevel> getLevels()
	{
		return stateMap;
	}

	@Override
	@NonNull
	public ListWrapper<DeviceInfoKey> getLevelKeys()
	{
		return stateMap.keys();
	}

	/**
	 * Returns UNKNOWN when DeviceInfoKey.Battery has no entry.
	 */
	@Override
	@NonNull
	public BatteryLevel getLevel()
	{
		var level = stateMap.get(DeviceInfoKey.Battery);
		return (level != null)? level : BatteryLevel.UNKNOWN;
	}

	@Override
	@Nullable
	public BatteryLevel getLevelFor(@NonNull DeviceInfoKey key)
	{
		return stateMap.get(key);
	}

	// highest value over all keys
	@Override
	@Nullable
	public Float getMaxVoltage()
	{
		// Keys whose voltage is null are skipped. If no key has a value, the result is null. For
		// example, 3.9 and 4.1 give 4.1.
		var keys = powerMap.keys();
		int count = keys.size();
		Float result = null;

		for (int i = 0; i < count; i++) {
			var key = keys.getAt(i);
			var next = powerMap.get(key);

			if (next != null) {
				if ((result == null) || (result < next)) {
					result = next;
				}
			}
		}

		return result;
	}

	// keeps the worst level reported by any key
	@Override
	@NonNull
	public BatteryLevel getWorstLevel()
	{
		var keys = stateMap.keys();
		int count = keys.size();
		BatteryLevel result = null;

		for (int i = 0; i < count; i++) {
			var key = keys.getAt(i);
			var next = stateMap.get(key);

			// The first non-null level seeds the result. A later one replaces it only when the
			// current result isBetterThan it, so ties keep the earlier entry.
			if ((next != null) && ((result == null) || result.isBetterThan(next))) {
				result = next;
			}
		}

		return (result != null)? result : BatteryLevel.UNKNOWN;
	}

	@Override
	@NonNull
	public String toString()
	{
		// Both scans run again on every call; no result is cached.
		return "BatteryStatePacket [" + getWorstLevel() + " " + getMaxVoltage() + "V]";
	}

	@Override
	public int getCount()
	{
		// getCount returns the battery index given to the constructor.
		return batteryIndex;
	}

}
