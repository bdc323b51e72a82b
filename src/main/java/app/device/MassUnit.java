/*
 * Defines mass unit codes as int constants, with a lookup table that converts between codes and
 * names. toName returns an empty string for unmapped codes, and fromName returns INVALID for
 * unknown or differently cased names.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class MassUnit {

	public static final int OTHER = 0;
	public static final int KILOGRAM = 1;
	public static final int POUND = 2;
	public static final int INVALID = Constants.INT_INVALID;

	private static final Map<Integer, String> NAME_MAP;

	static {
		NAME_MAP = new HashMap<Integer, String>();
		NAME_MAP.put(OTHER, "OTHER");
		NAME_MAP.put(KILOGRAM, "KILOGRAM");
		NAME_MAP.put(POUND, "POUND");
	}

	public static String toName(Integer code) {
		if (NAME_MAP.containsKey(code)) {
			return NAME_MAP.get(code);
		}

		return "";
	}

	public static Integer fromName(String name) {
		for (Map.Entry<Integer, String> entry : NAME_MAP.entrySet()) {
			if (entry.getValue().equals(name)) {
				return entry.getKey();
			}
		}

		return INVALID;
	}

}
