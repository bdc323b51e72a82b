/*
 * Maps alert severity codes to enum constants: fromCode scans values() in declaration order and
 * returns the first constant whose code matches, or INVALID (255) when none does.
 */
package app.device;

public enum AlertSeverity {

	UNKNOWN((short) 0),
	WARNING((short) 1),
	WATCH((short) 2),
	ADVISORY((short) 3),
	STATEMENT((short) 4),
	INVALID((short) 255),
	;

	protected short code;

	private AlertSeverity(short code) {
		this.code = code;
	}

	public static AlertSeverity fromCode(Short code) {
		for (AlertSeverity type : values()) {
			if (code == type.code) {
				return type;
			}
		}
		return INVALID;
	}

	public static String toName(AlertSeverity f) {
		return f.name();
	}

	public short getCode() {
		return code;
	}

}
