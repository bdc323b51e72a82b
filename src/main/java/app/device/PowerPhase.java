/*
 * Maps power phase codes 0 to 3 (start angle, end angle, arc length and centre) to enum constants;
 * fromCode gives INVALID (255) for any other code.
 */
package app.device;

public enum PowerPhase {

	POWER_PHASE_START_ANGLE((short) 0),
	POWER_PHASE_END_ANGLE((short) 1),
	POWER_PHASE_ARC_LENGTH((short) 2),
	POWER_PHASE_CENTER((short) 3),
	INVALID((short) 255),
	;

	protected short code;

	private PowerPhase(short code) {
		this.code = code;
	}

	public static PowerPhase fromCode(Short code) {
		for (PowerPhase type : values()) {
			if (code == type.code) {
				return type;
			}
		}
		return INVALID;
	}

	public static String toName(PowerPhase f) {
		return f.name();
	}

	public short getCode() {
		return code;
	}

}
