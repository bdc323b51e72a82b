package user.profile;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UserProfile {

	/**
	 * Possible values for the gender of a user
	 */
	public enum Gender {

		/** Gender is unknown */
		NONE(0),

		/** Gender is male */
		MALE(1),

		/** Gender is female */
		FEMALE(2);

		/**
		 * Cached because values() returns a new array on every call.
		 */
		public static final Gender[] VALUES = Gender.values();

		/**
		 * Must be declared before the static block, which runs in textual order and would
		 * otherwise find it null.
		 */
		private static SparseArray<Gender> LOOKUP = new SparseArray<>();

		// Verify that we don't have duplicate codes
		static {
			for (Gender g : VALUES) {
				if (LOOKUP.indexOfKey(g.code) >= 0) {
					// Duplicate codes fail class initialization instead of letting one constant
					// shadow another.
					throw new AssertionError("Non unique code " + g.code);
				}
				LOOKUP.put(g.code, g);
			}
		}

		private final int code;

		Gender(int code) { this.code = code; }

		/** @return the gender for the code, or null if there is none */
		public static @Nullable Gender fromCode(@NonNull int code) {
			// Unknown codes such as 3 return null.
			return LOOKUP.get(code);
		}

		public @NonNull int getCode() {
			return code;
		}

		public @NonNull boolean isFemale() {
			return this == FEMALE;
		}

		public @NonNull boolean isMale() {
			return this == MALE;
		}

	}
}
