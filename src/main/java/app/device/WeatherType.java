/*
 * Maps weather report codes to constants; fromValue scans the constants in order and returns
 * INVALID when no code matches.
 */
package app.device;

/**
 * Weather report type.
 */
public enum WeatherType {
	CURRENT((short) 0),
	FORECAST((short) 1),
	/**
	 * This shares code 1 with FORECAST, so fromValue(1) returns FORECAST because it comes first in
	 * values().
	 */
	HOURLY_FORECAST((short) 1),
	DAILY_FORECAST((short) 2),
	INVALID((short) 255);

	private WeatherType(short value) {
		this.value = value;
	}

	public static WeatherType fromValue(Short value) {
		for (WeatherType o : values()) {
			if (value == o.getValue()) {
				return o;
			}
		}
		return WeatherType.INVALID;
	}

	public static String nameOf(WeatherType value) {
		return value.name();
	}

	public short getValue() {
		return value;
	}

	protected short value;

}
