package app.device.api;

import android.util.SparseArray;

/**
 * Holds the venue and posture types.
 */
public interface DeviceTypes extends BaseDevice {

	enum Venue {

		/**
		 * An indoor environment.
		 */
		INDOOR,

		/**
		 * An outdoor environment.
		 */
		OUTDOOR

	}

	enum Posture {

		/**
		 * The posture is not available.
		 */
		NOT_AVAILABLE(0),

		/**
		 * An unknown posture.
		 */
		UNKNOWN(1),

		/**
		 * Sitting.
		 */
		SITTING(2),

		/**
		 * Standing.
		 */
		STANDING(3),

		/**
		 * Invalid value, do not use.
		 */
		INVALID(255);

		/**
		 * Filled once when the enum class loads, mapping each constant's code back to that
		 * constant.
		 */
		private static final SparseArray<Posture> BY_CODE = new SparseArray<>();

		static {
			for (Posture posture : values()) {
				BY_CODE.put(posture.getCode(), posture);
			}
		}

		/**
		 * @return the posture with the given code, or null if none.
		 */
		public static Posture fromCode(int code) {
			// Returns null for any code no constant carries, so callers must check before use.
			return BY_CODE.get(code);
		}

		private final byte code;

		Posture(int code) {
			this.code = (byte) code;
		}

		private int getCode() {
			return code & 0xFF;
		}


	}

}
