/*
 * Maps fix status codes 0 to 3 to enum constants, and fromCode returns INVALID (255) for any code
 * it does not recognise.
 */
package app.device;

public enum FixStatus {

	FAILED((short) 0),
	ALIGNING((short) 1),
	DEGRADED((short) 2),
	VALID((short) 3),
	INVALID((short) 255),
	;

	protected short code;

	private FixStatus(short code) {
		this.code = code;
	}

	public static FixStatus fromCode(Short code) {
		for (FixStatus type : values()) {
			if (code == type.code) {
				return type;
			}
		}
		return INVALID;
	}

	public static String toName(FixStatus f) {
		return f.name();
	}

	public short getCode() {
		return code;
	}

}
