/*
 * Maps numeric font codes to names such as "System24" and back, for use when display elements are
 * read from or written to JSON. The codes are not contiguous: 0 to 7 and 0x13 to 0x1C, plus 0xFF
 * for the default. A static block builds an uppercase name-to-code map by running every entry of
 * FONT_CODES through getName. This makes name lookups ignore case, and a new code must appear both
 * in FONT_CODES and in the getName switch.
 */
package app.display2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.log.PrefixLogger;

public class Font
{   private static final PrefixLogger LOG = new PrefixLogger("DisplayFont");

	@Retention(RetentionPolicy.SOURCE)
    public @interface FontType {
    }
	    
    public static final int SYSTEM10 = 0;
    public static final int SYSTEM19 = 1;
    public static final int SYSTEM26 = 2;
    public static final int SYSTEM33 = 3;
    public static final int SYSTEM48 = 4;

    public static final int SYSTEM12 = 5;
    public static final int SYSTEM14 = 6;
    public static final int SYSTEM16 = 7;

    public static final int SYSTEM18 = 0x13;
    public static final int SYSTEM24 = 0x14;
    public static final int SYSTEM30 = 0x15;
    public static final int SYSTEM36 = 0x16;
    public static final int SYSTEM42 = 0x17;
    public static final int SYSTEM52 = 0x18;
    public static final int SYSTEM62 = 0x19;
    public static final int SYSTEM76 = 0x1a;
    public static final int SYSTEM94 = 0x1b;

    public static final int SYSTEM39 = 0x1c;

    public static final int SYSTEM_DEFAULT = 0xFF;

	private static final Map<String, Integer> FONT_BY_NAME;
	/**
	 * Every code the name map should know; it is only iterated while filling the map, so its order
	 * does not matter.
	 */
	private static int [] FONT_CODES = new int[]{ //
                SYSTEM10, SYSTEM19, SYSTEM26, SYSTEM33, SYSTEM48
                , SYSTEM12, SYSTEM14, SYSTEM16
                , SYSTEM18, SYSTEM24, SYSTEM30, SYSTEM36, SYSTEM42, SYSTEM52, SYSTEM62, SYSTEM76, SYSTEM94
                , SYSTEM39
                , SYSTEM_DEFAULT
    };

	static {
        int i, count = FONT_CODES.length;
        FONT_BY_NAME = new HashMap<>();
        for (i = 0; i < count; i++) {
            int code = FONT_CODES[i];
            // Keys are uppercased with a fixed locale so lookups do not depend on the device
            // language; "system24" and "SYSTEM24" both find 0x14.
            FONT_BY_NAME.put(getName(code).toUpperCase(Locale.US), code);
        }
    }

    public static int fromString(String name){
		// Matching ignores case; the name must not be null, since it is uppercased before the
		// lookup.
		Integer result = FONT_BY_NAME.get(name.toUpperCase(Locale.US));
		if (result == null) {
            // try parsing as integer
            try {
                // A numeric string is accepted as a raw code even if no constant has that value,
                // e.g. "20" gives 20, while "0x14" fails to parse.
                result = Integer.parseInt(name);
            } catch (Exception err) {
                LOG.error("fromString unrecognized font string", name);
                // Unparseable names are logged and fall back to the default code 0xFF instead of
                // failing.
                result = Font.SYSTEM_DEFAULT;
            }
        }
		return result;
	}

    public static String getName(@FontType int font) {
		switch (font) {
            case SYSTEM10: return "System10";
            case SYSTEM19: return "System19";
            case SYSTEM26: return "System26";
            case SYSTEM33: return "System33";
            case SYSTEM48: return "System48";
            case SYSTEM12: return "System12";
            case SYSTEM14: return "System14";
            case SYSTEM16: return "System16";
            case SYSTEM18: return "System18";
            case SYSTEM24: return "System24";
            case SYSTEM30: return "System30";
            case SYSTEM36: return "System36";
            case SYSTEM42: return "System42";
            case SYSTEM52: return "System52";
            case SYSTEM62: return "System62";
            case SYSTEM76: return "System76";
            case SYSTEM94: return "System94";
            case SYSTEM39: return "System39";
            // The default font has an empty name, so it is written to JSON as an empty string.
            case SYSTEM_DEFAULT: return "";
			default:
                // Unknown codes are logged and also get an empty name.
                PrefixLogger.logStatic(font);
				return "";
		}
	}
    
    public int parseSystemNumber(String name) {
    	// Removes the prefix regardless of case, e.g. "system36" becomes "36" and returns 36;
    	// anything left that is not an integer throws NumberFormatException.
    	return Integer.parseInt(name.toUpperCase(Locale.US).replace("SYSTEM",""));
    }
    

}
