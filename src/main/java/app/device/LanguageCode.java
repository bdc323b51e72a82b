/*
 * Defines language codes as short constants, with a name table that converts between codes and
 * names in both directions.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class LanguageCode {

	public static final short ENGLISH = 1;
	public static final short FRENCH = 2;
	public static final short ITALIAN = 4;
	public static final short GERMAN = 8;
	public static final short SPANISH = 16;
	public static final short CROATIAN = 32;
	public static final short CZECH = 64;
	public static final short DANISH = (short) 128;
	public static final short INVALID = Constants.SHORT_BITS_INVALID;

	private static final Map<Short, String> NAME_MAP;

	static {
		// Each code is a single bit, but only single codes are named, so a combined mask such as 3
		// has no entry.
		NAME_MAP = new HashMap<Short, String>();
		NAME_MAP.put(ENGLISH, "ENGLISH");
		NAME_MAP.put(FRENCH, "FRENCH");
		NAME_MAP.put(ITALIAN, "ITALIAN");
		NAME_MAP.put(GERMAN, "GERMAN");
		NAME_MAP.put(SPANISH, "SPANISH");
		NAME_MAP.put(CROATIAN, "CROATIAN");
		NAME_MAP.put(CZECH, "CZECH");
		NAME_MAP.put(DANISH, "DANISH");
	}

	/**
	 * Unknown codes, INVALID among them, give an empty string rather than null.
	 */
	public static String toName(Short code) {
		if (NAME_MAP.containsKey(code)) {
			return NAME_MAP.get(code);
		}

		return "";
	}

	/**
	 * The name must match exactly, case included; any other name returns INVALID.
	 */
	public static Short fromName(String name) {
		for (Map.Entry<Short, String> entry : NAME_MAP.entrySet()) {
			if (entry.getValue().equals(name)) {
				return entry.getKey();
			}
		}

		return INVALID;
	}

}
