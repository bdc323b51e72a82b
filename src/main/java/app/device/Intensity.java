/*
 * Maps intensity codes 0 to 3 and 255 to constants; fromValue scans the constants in order and
 * returns INVALID for any code without a match.
 */
package app.device;

/**
 * Intensity values.
 */
public enum Intensity {
	ACTIVE((short) 0),
	REST((short) 1),
	WARMUP((short) 2),
	COOLDOWN((short) 3),
	INVALID((short) 255);

	private Intensity(short value) {
		this.value = value;
	}

	public static Intensity fromValue(Short value) {
		for (Intensity o : values()) {
			if (value == o.getValue()) {
				return o;
			}
		}
		return Intensity.INVALID;
	}

	public static String nameOf(Intensity value) {
		return value.name();
	}

	public short getValue() {
		return value;
	}

	protected short value;

}
