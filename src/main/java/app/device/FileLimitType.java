/*
 * Maps file limit codes to enum constants; fromCode returns the first constant with a matching
 * code, or INVALID (255) when none matches.
 */
package app.device;

public enum FileLimitType {

	NUM_PER_FILE((short) 0),
	MAX_PER_FILE((short) 1),
	MAX_PER_FILE_TYPE((short) 2),
	INVALID((short) 255),
	;

	protected short code;

	private FileLimitType(short code) {
		this.code = code;
	}

	public static FileLimitType fromCode(Short code) {
		for (FileLimitType type : values()) {
			if (code == type.code) {
				return type;
			}
		}
		return INVALID;
	}

	public static String toName(FileLimitType f) {
		return f.name();
	}

	public short getCode() {
		return code;
	}

}
