/*
 * Holds a process-wide set of enabled feature ids and answers whether firmware checks and upgrades
 * are allowed for a device type. Each feature id maps to a fixed UUID split into high and low
 * 64-bit halves. enableFeature and disableFeature parse a UUID string, find the id whose halves
 * both match, and add it to or remove it from the shared set. The static initializer seeds the set
 * once with the ids for which requiresFirmwareCheck returns true, and every later query reads that
 * same set. isFirmwareCheckEnabled and isUpgradeEnabled each need one gating id enabled, then
 * accept a fixed list of device types plus three further types that each need their own id.
 */
package app.ant.queue;

import android.os.Build;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.sensor.model.DeviceType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DeviceFeatures {
	// flags to enable different features
	@NonNull
	private static final Set<Integer> ENABLED_FEATURES;
	@NonNull
	private static final String LOG_TAG = "Features";
	// products supported for firmware checks and upgrades
	private static final List<DeviceType> SUPPORTED_PRODUCTS = Arrays.asList(
			DeviceType.WAHOO_BLUEHR,
			DeviceType.WAHOO_BLUESC,
			DeviceType.WAHOO_MELNOMEX,
			DeviceType.WAHOO_MELNOMEX_SNAP,
			DeviceType.WAHOO_RFLKT,
			DeviceType.WAHOO_RFLKT_PLUS,
			DeviceType.WAHOO_RPM,
			DeviceType.WAHOO_TICKR,
			DeviceType.WAHOO_TICKR_FIT,
			DeviceType.WAHOO_TICKR_RUN,
			DeviceType.WAHOO_RPM_SPEED,
			DeviceType.WAHOO_TICKR_X,
			DeviceType.GENERIC_FITNESS_EQUIPMENT,
			DeviceType.WAHOO_ELEMNT_MINI,
			DeviceType.WAHOO_DFU,
			DeviceType.WAHOO_MELNOMEX_CLIMB,
			DeviceType.WAHOO_ELEMNT_RIVAL,
			DeviceType.WAHOO_HEADWIND,
			DeviceType.WAHOO_MELNOMEX_CORE,
			DeviceType.WAHOO_MELNOMEX_BIKE,
			DeviceType.WAHOO_POWER_PEDALS_LEFT,
			DeviceType.WAHOO_POWER_PEDALS_RIGHT);

	static {
		// Runs once at class load. Given the switch in requiresFirmwareCheck, the set starts as
		// {4, 5, 6}, and nothing else is enabled until enableFeature is called.
		ENABLED_FEATURES = new HashSet<>();
		for (int featureId : FeatureKeys.FEATURE_IDS) {
			if (FeatureKeys.requiresFirmwareCheck(featureId)) {
				// start with the features that are on by default
				ENABLED_FEATURES.add(featureId);
			}
		}
	}

	/**
	 * Feature id constants and the fixed UUID halves that name each id. Ids 7 and 12 are not
	 * defined, so passing them falls into the default branches below.
	 */
	public static class FeatureKeys {
		/**
		 * Source-only marker put on int parameters to flag them as feature ids; it has no effect
		 * at run time.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface FeatureKeyMarker {
		}

		public static final int FEATURE_ID_0 = 0;
		public static final int FEATURE_ID_1 = 1;
		public static final int FEATURE_ID_2 = 2;
		public static final int FEATURE_ID_3 = 3;
		public static final int FEATURE_ID_4 = 4;
		public static final int FEATURE_ID_5 = 5;
		public static final int FEATURE_ID_6 = 6;
		public static final int FEATURE_ID_8 = 8;
		public static final int FEATURE_ID_9 = 9;
		public static final int FEATURE_ID_10 = 10;
		public static final int FEATURE_ID_11 = 11;
		public static final int FEATURE_ID_13 = 13;
		public static final int FEATURE_ID_14 = 14;
		public static final int FEATURE_ID_15 = 15;
		public static final int FEATURE_ID_16 = 16;
		public static final int FEATURE_ID_17 = 17;
		public static final int FEATURE_ID_18 = 18;
		public static final int FEATURE_ID_19 = 19;
		public static final int FEATURE_ID_20 = 20;
		public static final int FEATURE_ID_21 = 21;
		public static final int FEATURE_ID_22 = 22;
		public static final int FEATURE_ID_23 = 23;
		public static final int FEATURE_ID_24 = 24;

		/**
		 * Iteration order for the static seeding and for the UUID lookups in enableFeature and
		 * disableFeature; an id left out here can never be seeded or switched by UUID.
		 */
		@NonNull
		public static int[] FEATURE_IDS = new int[]{
				FEATURE_ID_0,
				FEATURE_ID_1,
				FEATURE_ID_2,
				FEATURE_ID_3,
				FEATURE_ID_4,
				FEATURE_ID_5,
				FEATURE_ID_6,
				FEATURE_ID_8,
				FEATURE_ID_9,
				FEATURE_ID_10,
				FEATURE_ID_11,
				FEATURE_ID_13,
				FEATURE_ID_14,
				FEATURE_ID_15,
				FEATURE_ID_16,
				FEATURE_ID_17,
				FEATURE_ID_18,
				FEATURE_ID_19,
				FEATURE_ID_20,
				FEATURE_ID_21,
				FEATURE_ID_22,
				FEATURE_ID_23,
				FEATURE_ID_24
		};

		/**
		 * Low half of the UUID for an id; an unlisted id is reported through Log2.reportAssertion
		 * and yields 0.
		 */
		private static long getUuidLowBits(int featureId) {
			final long ua;
			switch (featureId) {
				case FEATURE_ID_0:
					ua = -8710451073919780998L;
					break;
				case FEATURE_ID_1:
					ua = -8189751482489104807L;
					break;
				case FEATURE_ID_2:
					ua = -6277331563546454725L;
					break;
				case FEATURE_ID_3:
					ua = -4825717056596255343L;
					break;
				case FEATURE_ID_4:
					ua = -7589426694826824729L;
					break;
				case FEATURE_ID_5:
					ua = -8298329280379210159L;
					break;
				case FEATURE_ID_6:
					ua = -5417772219284120659L;
					break;
				case FEATURE_ID_8:
					ua = -7951345257460414717L;
					break;
				case FEATURE_ID_9:
					ua = -5824280677894357784L;
					break;
				case FEATURE_ID_10:
					ua = -5075856844903900190L;
					break;
				case FEATURE_ID_11:
					ua = -7734123329851310238L;
					break;
				case FEATURE_ID_13:
					ua = -6696989852494188351L;
					break;
				case FEATURE_ID_14:
					ua = -4847762715712822423L;
					break;
				case FEATURE_ID_15:
					ua = -6664353600777604708L;
					break;
				case FEATURE_ID_16:
					ua = -5926788005308557597L;
					break;
				case FEATURE_ID_17:
					ua = -8975285064585178214L;
					break;
				case FEATURE_ID_18:
					ua = -5669685284814480703L;
					break;
				case FEATURE_ID_19:
					ua = -5372170718078680724L;
					break;
				case FEATURE_ID_20:
					ua = -7927276691112107167L;
					break;
				case FEATURE_ID_21:
					ua = -9097945440751078319L;
					break;
				case FEATURE_ID_22:
					ua = -5805973678845752583L;
					break;
				case FEATURE_ID_23:
					ua = -6539824207990704916L;
					break;
				case FEATURE_ID_24:
					ua = -5105891408498157642L;
					break;


				default:
					Log2.reportAssertion(featureId);
					ua = 0;
			}
			return ua;
		}

		/**
		 * High half of the UUID for an id, with the same handling of unlisted ids as
		 * getUuidLowBits.
		 */
		private static long getUuidHighBits(int featureId) {
			final long ub;
			switch (featureId) {
				case FEATURE_ID_0:
					ub = -1103833908732997767L;
					break;
				case FEATURE_ID_1:
					ub = 3761145933074091707L;
					break;
				case FEATURE_ID_2:
					ub = -7305784984221300057L;
					break;
				case FEATURE_ID_3:
					ub = -7255573812032485650L;
					break;
				case FEATURE_ID_4:
					ub = -5200240040847194946L;
					break;
				case FEATURE_ID_5:
					ub = -8700678627895980936L;
					break;
				case FEATURE_ID_6:
					ub = -2893291087089415764L;
					break;
				case FEATURE_ID_8:
					ub = 5071738535393707105L;
					break;
				case FEATURE_ID_9:
					ub = -4973781321757408785L;
					break;
				case FEATURE_ID_10:
					ub = 1515615806847141765L;
					break;
				case FEATURE_ID_11:
					ub = 2742998735735440036L;
					break;
				case FEATURE_ID_13:
					ub = 1712944628979876766L;
					break;
				case FEATURE_ID_14:
					ub = -3094825951671466142L;
					break;
				case FEATURE_ID_15:
					ub = -3771155207610676178L;
					break;
				case FEATURE_ID_16:
					ub = -7474668565058010365L;
					break;
				case FEATURE_ID_17:
					ub = 1053306212572349368L;
					break;
				case FEATURE_ID_18:
					ub = 8472666754823963687L;
					break;
				case FEATURE_ID_19:
					ub = 1962994090029305295L;
					break;
				case FEATURE_ID_20:
					ub = 1668450104255728681L;
					break;
				case FEATURE_ID_21:
					ub = -7807568601564691797L;
					break;
				case FEATURE_ID_22:
					ub = 5317093175796253126L;
					break;
				case FEATURE_ID_23:
					ub = -626748999660058576L;
					break;
				case FEATURE_ID_24:
					ub = 3290874031018427083L;
					break;

				default:
					Log2.reportAssertion(featureId);
					ub = 0;
			}
			return ub;
		}

		/**
		 * Decides which ids start enabled: only 4, 5 and 6 return true, and an unlisted id is
		 * reported and treated as off.
		 */
		private static boolean requiresFirmwareCheck(int featureId) {
			switch (featureId) {
				case FEATURE_ID_0:
				case FEATURE_ID_1:
				case FEATURE_ID_2:
				case FEATURE_ID_3:
					return false;
				case FEATURE_ID_4:
				case FEATURE_ID_5:
				case FEATURE_ID_6:
					return true;
				case FEATURE_ID_8:
				case FEATURE_ID_9:
				case FEATURE_ID_10:
				case FEATURE_ID_11:
				case FEATURE_ID_13:
				case FEATURE_ID_14:
				case FEATURE_ID_15:
				case FEATURE_ID_16:
				case FEATURE_ID_17:
				case FEATURE_ID_18:
				case FEATURE_ID_19:
				case FEATURE_ID_20:
				case FEATURE_ID_21:
				case FEATURE_ID_22:
				case FEATURE_ID_23:
				case FEATURE_ID_24:
					return false;
				default:
					Log2.reportAssertion(featureId);
					return false;
			}
		}

		/**
		 * A UUID names an id only when both its most and least significant halves equal that id's
		 * constants.
		 */
		public static boolean matchesFeatureUuid(@FeatureKeyMarker int featureId, @NonNull UUID featureUuid) {
			return featureUuid.getMostSignificantBits() ==
					getUuidHighBits(featureId) && featureUuid.getLeastSignificantBits() ==
					getUuidLowBits(featureId);
		}
	}

	/**
	 * Trims the string and parses it with UUID.fromString, which throws IllegalArgumentException
	 * on a malformed value; the catch turns that into false. The first id whose UUID matches is
	 * removed from the set, and the method returns true even if that id was already off.
	 */
	public static boolean disableFeature(@NonNull String uuidString) {
		try {
			UUID featureUuid = UUID.fromString(uuidString.trim());
			// search all our registered UUIDs. retrieve the matching feature id then disable it
			for (@FeatureKeys.FeatureKeyMarker int featureId : FeatureKeys.FEATURE_IDS) {
				if (FeatureKeys.matchesFeatureUuid(featureId, featureUuid)) {
					ENABLED_FEATURES.remove(featureId);
					Log2.info(LOG_TAG, "disable", featureId);
					return true;
				}
			}
			// unknown uuid key
			Log2.error(LOG_TAG, "enable unrecognized key", uuidString);
			return false;
		} catch (Exception e) {
			Log2.error(LOG_TAG, "enable", e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Mirror of disableFeature that adds the matched id instead; adding an id already present
	 * leaves the set unchanged and still returns true.
	 */
	public static boolean enableFeature(@NonNull String uuidString) {
		try {
			UUID featureUuid = UUID.fromString(uuidString.trim());
			// search all our registered UUIDs. retrieve the matching feature id then enable it
			for (@FeatureKeys.FeatureKeyMarker int featureId : FeatureKeys.FEATURE_IDS) {
				if (FeatureKeys.matchesFeatureUuid(featureId, featureUuid)) {
					ENABLED_FEATURES.add(featureId);
					Log2.info(LOG_TAG, "enable", featureId);
					return true;
				}
			}
			// unknown uuid key
			Log2.error(LOG_TAG, "enable unrecognized key", uuidString);
			return false;
		} catch (Exception e) {
			Log2.error(LOG_TAG, "enable", e.getMessage());
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isFeatureEnabled(@FeatureKeys.FeatureKeyMarker int featureId) {
		return ENABLED_FEATURES.contains(featureId);
	}


	/**
	 * Id 6 gates everything here. When it is on, a listed type passes, and three other types pass
	 * only if ids 5, 4 or 8 respectively are also on. With the startup set {4, 5, 6}, the first
	 * two of those types pass, but the third needs id 8 enabled by UUID first.
	 */
	public static boolean isFirmwareCheckEnabled(@NonNull DeviceType productType) {
		if (isFeatureEnabled(FeatureKeys.FEATURE_ID_6)) {
			boolean supported = SUPPORTED_PRODUCTS.contains(productType) ||
					((productType == DeviceType.MAGELLAN_ECHO) && isFeatureEnabled(FeatureKeys.FEATURE_ID_5)) ||
					((productType == DeviceType.MAGELLAN_BOISE) && isFeatureEnabled(FeatureKeys.FEATURE_ID_4)) ||
					((productType == DeviceType.STAGES_POWER) && isFeatureEnabled(FeatureKeys.FEATURE_ID_8));
			if (supported) {
				Log2.verbose(LOG_TAG, "isFirmwareCheckEnabled check enabled for productType", productType);
				return true;
			} else {
				Log2.verbose(LOG_TAG, "isFirmwareCheckEnabled check not enabled for productType", productType);
				return false;
			}
		} else {
			// This branch is reached because id 6 is off; the platform SDK level is only logged
			// here and plays no part in the decision.
			Log2.verbose(LOG_TAG, "isFirmwareCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
			return false;
		}
	}

	/**
	 * Same shape as isFirmwareCheckEnabled, with id 11 as the gate and ids 10, 9 and 13 for the
	 * three extra types. None of these ids is in the startup set, so this returns false for every
	 * type until id 11 is enabled through enableFeature.
	 */
	public static boolean isUpgradeEnabled(@NonNull DeviceType productType) {
		if (isFeatureEnabled(FeatureKeys.FEATURE_ID_11)) {
			boolean supported = SUPPORTED_PRODUCTS.contains(productType) || ((productType == DeviceType.MAGELLAN_ECHO) && isFeatureEnabled(FeatureKeys.FEATURE_ID_10)) ||
					((productType == DeviceType.MAGELLAN_BOISE) && isFeatureEnabled(FeatureKeys.FEATURE_ID_9)) ||
					((productType == DeviceType.STAGES_POWER) && isFeatureEnabled(FeatureKeys.FEATURE_ID_13));
			if (supported) {
				Log2.info(LOG_TAG, "isUpgradeEnabled upgrade enabled for productType", productType);
				return true;
			} else {
				Log2.info(LOG_TAG, "isUpgradeEnabled upgrade not enabled for productType", productType);
				return false;
			}
		} else {
			Log2.info(LOG_TAG, "isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
			return false;
		}
	}
}
