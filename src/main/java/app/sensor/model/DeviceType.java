/*
 * Identifies sensor and device models. Each constant carries an int code and zero or more regular
 * expressions for advertised device names. A code lookup reads a SparseArray that is filled once
 * when the class initialises. A name lookup scans the constants in declaration order and returns
 * the first one whose pattern matches. fromSensorType picks one representative constant for a
 * connector category, getSensorType maps each constant back to a category, and the boolean
 * predicates group constants into families. Nothing changes after class initialisation.
 */
package app.sensor.model;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import hardware.connector.DeviceConstants;

@SuppressWarnings({"SpellCheckingInspection", "RegExpRedundantEscape", "RegExpSingleCharAlternation"})
public enum DeviceType {
	// Codes need not follow declaration order or be contiguous (WAHOO_ELEMNT_MINI is 55, declared
	// after 27, and 62 and 85 are unused), but they must be unique, which the static block checks.
	// String.matches must match the whole name, so a pattern without $ still accepts only names of
	// exactly that form. For example, '^ELEMNT [0-9a-fA-F]{4}' matches 'ELEMNT 1A2B' but not
	// 'ELEMNT MINI 1A2B', which goes to WAHOO_ELEMNT_MINI. STAGES_POWER accepts 'Stages', 'Stages
	// 1234' and the literal 'stages_power_meter'.
	BEETS_BLU(0, "^Beets BLU HRM1$"),
	CASIO_STB1000(1, "^CASIO STB-1000 $"),
	CATEYE_CSC(2, "^CATEYE_CSC$"),
	CATEYE_HR(3, "^CATEYE_HRM$"),
	CYCLEOPS_POWERCAL(4, "^PowerCal$"),
	CYCLEOPS_POWERTAP(5, "^powertap$"),
	KINETIC_IN_RIDE(6, "^InRide by Wahoo$"),
	MAGELLAN_BOISE(7, "^Boise$"),
	MAGELLAN_ECHO(8, "^Echo$"),
	MI_COACH_HRM(9, "^miCoach HRM$"),
	MIO_GLOBAL_ALPHA(10, "^ALPHA$", "^MIO GLOBAL$"),
	NORDIC_DFU_MODE(11),
	PEAR_HRM(12, "^PEAR V1.7$", "^PEAR V3.0$"),
	POLAR_RUN(13, "^Polar RUN [0-9a-fA-F]{8}$"),
	POWER_BEAM_PRO_BT(14, "^powerbeam$"),
	SCOSCHE_HRM(15, "^Scosche HRM"),
	SCOSCHE_SPEED_CADENCE(16, "^Scosche BlueSC"),
	SLEEP_RATE_HR(17, "^SleepRate BLE v1.2$"),
	SMART_EASE_HR(18, "^Smart Ease HR Strap$"),
	SPREE_FITNESS_MONITOR(19, "^Spree$"),
	STAGES_POWER(20, "stages_power_meter", "^Stages( [0-9 ]{1,5})?$"),
	TACX_SATORI(21, "^Tacx Satori"),
	TIMEX_M054(22, "^TIMEX [0-9a-fA-F]{4}$", "^RUNx50 [0-9a-fA-F]{4}$"),
	VIIIIVA_4IIII_HRM(23, "^Viiiiva[0-9a-fA-F]{4}$"),
	WAHOO_BALANCE(24, "^Wahoo Scale.*"),
	WAHOO_BLUEHR(25, "^Wahoo HRM.*"),
	WAHOO_BLUESC(26, "^Wahoo BlueSC.*", "^Wahoo BlueSC [0-9a-fA-F]{4}$"),
	WAHOO_ELEMNT(27, "^ELEMNT [0-9a-fA-F]{4}", "^ELEMNT [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_MINI(55, "^ELEMNT MINI [0-9a-fA-F]{4}", "^ELEMNT MINI [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_BOLT(56, "^ELEMNT BOLT [0-9a-fA-F]{4}", "^ELEMNT BOLT [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_BOLT2(84, "^ELEMNT BOLT2 [0-9a-fA-F]{6}"),
	WAHOO_ELEMNT_RIVAL(60, "^ELEMNT RIVAL [0-9a-fA-F]{6}"),
	WAHOO_MELNOMEX(28, "^Wahoo MELNOMEX [0-9a-fA-F]{4,5}$", "^Wahoo MELNOMEX$"),
	WAHOO_MELNOMEX_SNAP(46, "^MELNOMEX SNAP [0-9a-fA-F]{4}$"),
	WAHOO_RFLKT(29, "^RFLKT$"),
	WAHOO_RFLKT_PLUS(30, "^RFLKT\\+$"),
	WAHOO_RPM(31, "^Wahoo Cadence Pod$", "^Wahoo CADENCE( [0-9A-F]{4,5})?$", "^RPM$", "^RPM [0-9a-fA-F]{4}$"),
	WAHOO_TICKR(32, "^TICKR$", "^TICKR [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_RUN(33, "^TICKR RUN$", "^TICKR RUN [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_X(34, "^TICKR X$", "^TICKR X [0-9a-fA-F]{4}$"),
	WAHOO_TICKR_FIT(63, "^TICKR FIT [0-9a-fA-F]{4}$"),
	GENERIC_BIKE_CADENCE(35),
	GENERIC_BIKE_POWER(36),
	GENERIC_BIKE_SPEED(37),
	GENERIC_BIKE_SPEED_CADENCE(38),
	GENERIC_FOOTPOD(39),
	GENERIC_HEARTRATE(40),
	GENERIC_FITNESS_EQUIPMENT(47),
	GENERIC_GEAR_SELECTION(50),
	GENERIC_MUSCLE_OXYGEN(49),
	GENERIC_TYRE_PRESSURE(68),
	SHIMANO_DI2(48),
	INTERNAL_ACCELEROMETER(41),
	INTERNAL_BAROMETER(42),
	INTERNAL_GPS(43),
	INTERNAL_TEMPERATURE(44),
	ANCS(45),
	WAHOO_RPM_SPEED(51, "^Wahoo SPEED( [0-9A-F]{4,5})?$"),
	POWERTAP_P1_RIGHT(52, "^powertap P1.R$"),
	POWERTAP_P1_LEFT(53, "^powertap P1.L$"),
	POLAR_LOOK_KEO(54, "^Polar PWR [0-9a-fA-F]{8}$"),
	WAHOO_DFU(57),
	_2INPOWER(58, "^2INpower_[0-9]*$"),
	POWER2MAX_NG(59, "^P2M NG [0-9]*$", "^P2M_NG [0-9]*$"),
	POWERTAP_P1S(61, "^powertap P1.S$"),
	VIIIIVA_4IIII_PRECISION_PM(64, "^PRECISION$"),
	WAHOO_MELNOMEX_CLIMB(65, "^MELNOMEX CLIMB [0-9a-fA-F]{4}$"),
	ASSIOMA_PM_UNO(66, "^ASSIOMA([0-9]*)U$"),
	TACX_NEO(67, "^Tacx Neo [0-9]*$"),
	ELITE_DIRETO(69, "^DI$"),
	WAHOO_HEADWIND(70, "^HEADWIND [0-9a-fA-F]{4}$"),
	WAHOO_MELNOMEX_CORE(71, "^MELNOMEX CORE [0-9a-fA-F]{4}$"),
	FITIF_PM(72, "^Fitif Power!?"),
	PIONEER_PM(73),
	WAHOO_MELNOMEX_BIKE(74, "^MELNOMEX BIKE( [0-9A-F]{4,5})?$"),
	WAHOO_ELEMNT_ROAM(75, "^ELEMNT ROAM [0-9a-fA-F]{6}"),
	ASSIOMA_PM_LEFT(76, "^ASSIOMA([0-9]*)L$"),
	ASSIOMA_PM_RIGHT(77, "^ASSIOMA([0-9]*)R$"),
	GARMIN_VECTOR_3(78, "^V3 BLE:([0-9]*)$"),
	GENERIC_BIKE_RADAR(79),
	ANGI(80),
	GENERIC_LEV(81),
	INTERNAL_PPG(82),
	WAHOO_POWER_PEDALS_LEFT(83, "^POWRLINK ZERO [0-9a-fA-F]{4}$"),
	WAHOO_POWER_PEDALS_RIGHT(86, "^PLZR [0-9a-fA-F]{4}$"),
	WAHOO_DIRCON_ETHERNET(87),
	INTERNAL_ENERGY_ESTIMATOR(88),

	UNKNOWN(0xffff);

	// values() returns a fresh copy on each call, so the array is built once here; the static
	// block and fromDeviceName iterate it in declaration order.
	@NonNull
	public static final DeviceType[] VALUES = values();

	// Maps each code to its constant; it is filled by the static block below and read by fromCode.
	@NonNull
	private static final SparseArray<DeviceType> BY_CODE = new SparseArray<>();

	static {
		for (DeviceType v : VALUES) {
			// indexOfKey is non-negative only when the code is already present. The resulting
			// AssertionError makes initialisation of the enum fail, so a duplicate code shows up
			// at the first use of any constant.
			if (BY_CODE.indexOfKey(v.code) >= 0) {
				throw new AssertionError("Non unique code " + v);
			}
			BY_CODE.put(v.code, v);
		}
	}

	@Nullable
	public static DeviceType fromCode(int code) {
		// Returns null for any code that no constant uses, for example 62 or 85; 0xffff gives
		// UNKNOWN, not null.
		return BY_CODE.get(code);
	}

	@Nullable public static DeviceType fromDeviceName(@Nullable String name) {
		if (name == null) {
			return null;
		}

		// These substring checks run before the pattern scan and match anywhere in the name. So
		// 'PPZR 1A2B' gives WAHOO_POWER_PEDALS_RIGHT, although that constant's own pattern expects
		// the 'PLZR' prefix.
		if (name.contains("POWERPLAY ZERO")) {
			return WAHOO_POWER_PEDALS_LEFT;
		} else if (name.contains("PPZR")) {
			return WAHOO_POWER_PEDALS_RIGHT;
		}

		// The first constant in declaration order with a matching pattern wins. Constants declared
		// with a code only, such as NORDIC_DFU_MODE or the GENERIC_ ones, have an empty pattern
		// array and are never returned here.
		for (DeviceType v : VALUES) {
			if (v.patterns.length != 0) {
				for (String pattern : v.patterns) {
					if (name.matches(pattern)) {
						return v;
					}
				}
			}
		}

		// A null result stands both for a null name and for a name that no pattern matches.
		return null;
	}

	// Picks one representative constant per connector category. FOOTPOD and PEDOMETER both give
	// GENERIC_FOOTPOD, whose getSensorType is FOOTPOD, so PEDOMETER does not survive the round
	// trip. DISPLAY gives WAHOO_RFLKT and ELEMNT gives WAHOO_ELEMNT, and both map back to their
	// original category.
	@NonNull
	static DeviceType fromSensorType(@NonNull DeviceConstants.DeviceType sensorType) {
		switch (sensorType) {
			case HEARTRATE: return GENERIC_HEARTRATE;
			case BIKE_SPEED: return GENERIC_BIKE_SPEED;
			case BIKE_CADENCE: return GENERIC_BIKE_CADENCE;
			case BIKE_SPEED_CADENCE: return GENERIC_BIKE_SPEED_CADENCE;
			case BIKE_POWER: return GENERIC_BIKE_POWER;
			case FOOTPOD: case PEDOMETER: return GENERIC_FOOTPOD;
			case FITNESS_EQUIP: return GENERIC_FITNESS_EQUIPMENT;
			case ELEMNT: return WAHOO_ELEMNT;
			case DFU: return WAHOO_DFU;
			case HEADWIND: return WAHOO_HEADWIND;
			case BIKE_RADAR: return GENERIC_BIKE_RADAR;
			case DISPLAY: return WAHOO_RFLKT;
			case GPS: return INTERNAL_GPS;
			case BAROM: return INTERNAL_BAROMETER;
			case TEMP: return INTERNAL_TEMPERATURE;
			case ACCEL: return INTERNAL_ACCELEROMETER;
			case ANCS: return ANCS;
			case GEAR_SELECTION: return GENERIC_GEAR_SELECTION;
			case MUSCLE_OXYGEN: return GENERIC_MUSCLE_OXYGEN;
			case TYRE_PRESSURE: return GENERIC_TYRE_PRESSURE;
			case LEV: return GENERIC_LEV;
			case PPG: return INTERNAL_PPG;
			case ENERGY_ESTIMATOR: return INTERNAL_ENERGY_ESTIMATOR;
			case UNKNOWN: return UNKNOWN;
		}
		// Reached for any connector type that has no case above. The value is passed to
		// Log2.assertFail, and INTERNAL_GPS is returned so the caller still gets a non-null
		// constant.
		Log2.assertFail(sensorType);
		return INTERNAL_GPS;
	}

	private final int code;
	// Empty, never null, for constants declared with only a code, because the varargs constructor
	// then receives a zero-length array.
	@NonNull private final String[] patterns;

	DeviceType(int code, @NonNull String... patterns) {
		this.code = code;
		this.patterns = patterns;
	}

	public int getCode() {
		return this.code;
	}

	// Collapses specific models onto connector categories. For example, WAHOO_TICKR and POLAR_RUN
	// both give HEARTRATE, and every power-meter model gives BIKE_POWER. WAHOO_BALANCE,
	// WAHOO_DIRCON_ETHERNET and ANGI share UNKNOWN with UNKNOWN itself.
	@NonNull
	public DeviceConstants.DeviceType getSensorType() {
		switch (this) {
			case WAHOO_RPM:
			case GENERIC_BIKE_CADENCE:
				return DeviceConstants.DeviceType.BIKE_CADENCE;

			case WAHOO_RPM_SPEED:
			case GENERIC_BIKE_SPEED:
				return DeviceConstants.DeviceType.BIKE_SPEED;

			case GENERIC_BIKE_POWER:
			case WAHOO_MELNOMEX:
			case WAHOO_MELNOMEX_BIKE:
			case WAHOO_MELNOMEX_CORE:
			case WAHOO_MELNOMEX_SNAP:
			case WAHOO_POWER_PEDALS_LEFT:
			case WAHOO_POWER_PEDALS_RIGHT:
			case TACX_SATORI:
			case CYCLEOPS_POWERCAL:
			case CYCLEOPS_POWERTAP:
			case KINETIC_IN_RIDE:
			case STAGES_POWER:
			case POWERTAP_P1_LEFT:
			case POWERTAP_P1_RIGHT:
			case POWERTAP_P1S:
			case _2INPOWER:
			case POWER2MAX_NG:
			case POLAR_LOOK_KEO:
			case VIIIIVA_4IIII_PRECISION_PM:
			case ASSIOMA_PM_UNO:
			case ASSIOMA_PM_LEFT:
			case ASSIOMA_PM_RIGHT:
			case PIONEER_PM:
			case FITIF_PM:
			case GARMIN_VECTOR_3:
				return DeviceConstants.DeviceType.BIKE_POWER;

			case WAHOO_BLUESC:
			case SCOSCHE_SPEED_CADENCE:
			case CATEYE_CSC:
			case GENERIC_BIKE_SPEED_CADENCE:
				return DeviceConstants.DeviceType.BIKE_SPEED_CADENCE;

			case GENERIC_FOOTPOD:
				return DeviceConstants.DeviceType.FOOTPOD;

			case BEETS_BLU:
			case CATEYE_HR:
			case MIO_GLOBAL_ALPHA:
			case MI_COACH_HRM:
			case PEAR_HRM:
			case GENERIC_HEARTRATE:
			case POLAR_RUN:
			case POWER_BEAM_PRO_BT:
			case SLEEP_RATE_HR:
			case SCOSCHE_HRM:
			case SMART_EASE_HR:
			case SPREE_FITNESS_MONITOR:
			case VIIIIVA_4IIII_HRM:
			case WAHOO_TICKR:
			case WAHOO_TICKR_RUN:
			case WAHOO_TICKR_X:
			case WAHOO_TICKR_FIT:
			case WAHOO_BLUEHR:
				return DeviceConstants.DeviceType.HEARTRATE;

			case GENERIC_GEAR_SELECTION:
			case SHIMANO_DI2:
				return DeviceConstants.DeviceType.GEAR_SELECTION;

			case GENERIC_MUSCLE_OXYGEN:
				return DeviceConstants.DeviceType.MUSCLE_OXYGEN;

			case WAHOO_ELEMNT:
			case WAHOO_ELEMNT_BOLT:
			case WAHOO_ELEMNT_BOLT2:
			case WAHOO_ELEMNT_MINI:
			case WAHOO_ELEMNT_RIVAL:
			case WAHOO_ELEMNT_ROAM:
				return DeviceConstants.DeviceType.ELEMNT;

			case GENERIC_FITNESS_EQUIPMENT:
			case WAHOO_MELNOMEX_CLIMB:
			case TACX_NEO:
			case ELITE_DIRETO:
				return DeviceConstants.DeviceType.FITNESS_EQUIP;

			case WAHOO_BALANCE:
			case WAHOO_DIRCON_ETHERNET:
			case ANGI:
			case UNKNOWN:
				return DeviceConstants.DeviceType.UNKNOWN;

			case CASIO_STB1000:
			case MAGELLAN_BOISE:
			case MAGELLAN_ECHO:
			case TIMEX_M054:
			case WAHOO_RFLKT:
			case WAHOO_RFLKT_PLUS:
				return DeviceConstants.DeviceType.DISPLAY;

			case WAHOO_DFU:
			case NORDIC_DFU_MODE:
				return DeviceConstants.DeviceType.DFU;

			case GENERIC_TYRE_PRESSURE:
				return DeviceConstants.DeviceType.TYRE_PRESSURE;

			case WAHOO_HEADWIND:
				return DeviceConstants.DeviceType.HEADWIND;

			case GENERIC_BIKE_RADAR:
				return DeviceConstants.DeviceType.BIKE_RADAR;

			case ANCS:
				return DeviceConstants.DeviceType.ANCS;

			case INTERNAL_ACCELEROMETER:
				return DeviceConstants.DeviceType.ACCEL;

			case INTERNAL_BAROMETER:
				return DeviceConstants.DeviceType.BAROM;

			case INTERNAL_GPS:
				return DeviceConstants.DeviceType.GPS;

			case INTERNAL_TEMPERATURE:
				return DeviceConstants.DeviceType.TEMP;

			case GENERIC_LEV:
				return DeviceConstants.DeviceType.LEV;

			case INTERNAL_PPG:
				return DeviceConstants.DeviceType.PPG;

			case INTERNAL_ENERGY_ESTIMATOR:
				return DeviceConstants.DeviceType.ENERGY_ESTIMATOR;
		}
		// Each constant declared above has a case, so this runs only if a constant is added
		// without one; it then reports through Log2.assertFail and returns UNKNOWN.
		Log2.assertFail(this);
		return DeviceConstants.DeviceType.UNKNOWN;
	}

	// Lists the same six models as the ELEMNT group in getSensorType. A new ELEMNT model needs
	// adding here, there and in isLegacyCompatible.
	public boolean isElemnt() {
		switch (this) {
			case WAHOO_ELEMNT:
			case WAHOO_ELEMNT_BOLT:
			case WAHOO_ELEMNT_BOLT2:
			case WAHOO_ELEMNT_MINI:
			case WAHOO_ELEMNT_RIVAL:
			case WAHOO_ELEMNT_ROAM:
				return true;
			default:
				return false;
		}
	}

	// GENERIC_BIKE_RADAR and GENERIC_LEV are not listed, so they return false.
	public boolean isGeneric() {
		switch (this) {
			case GENERIC_BIKE_CADENCE:
			case GENERIC_BIKE_POWER:
			case GENERIC_BIKE_SPEED:
			case GENERIC_BIKE_SPEED_CADENCE:
			case GENERIC_FOOTPOD:
			case GENERIC_HEARTRATE:
			case GENERIC_GEAR_SELECTION:
			case GENERIC_MUSCLE_OXYGEN:
			case GENERIC_FITNESS_EQUIPMENT:
			case GENERIC_TYRE_PRESSURE:
				return true;
			default:
				return false;
		}
	}

	public boolean isDirconEthernet() {
		switch (this) {
			case WAHOO_DIRCON_ETHERNET:
				return true;
			default:
				return false;
		}
	}

	// With legacy false, WAHOO_MELNOMEX_BIKE returns false. With legacy true it drops into the MELNOMEX
	// cases and returns true.
	public boolean isMelnomex(boolean legacy) {
		switch (this) {
			case WAHOO_MELNOMEX_BIKE:
				if (!legacy) {
					return false;
				}
				// fallthrough
			case WAHOO_MELNOMEX:
			case WAHOO_MELNOMEX_CORE:
			case WAHOO_MELNOMEX_SNAP:
				return true;
			default:
				return false;
		}
	}

	public boolean isRflkt() {
		switch (this) {
			case WAHOO_RFLKT:
			case WAHOO_RFLKT_PLUS:
				return true;
			default:
				return false;
		}
	}

	public boolean isTickr() {
		switch (this) {
			case WAHOO_TICKR:
			case WAHOO_TICKR_RUN:
			case WAHOO_TICKR_X:
			case WAHOO_TICKR_FIT:
				return true;
			default:
				return false;
		}
	}

	// Unlike isMelnomex(false), this includes WAHOO_MELNOMEX_BIKE.
	public boolean isTrainerCompatible() {
		// Returns false for WAHOO_MELNOMEX_CLIMB, although getSensorType puts it in FITNESS_EQUIP
		// together with TACX_NEO and ELITE_DIRETO.
		switch (this) {
			case WAHOO_MELNOMEX:
			case WAHOO_MELNOMEX_SNAP:
			case WAHOO_MELNOMEX_BIKE:
			case WAHOO_MELNOMEX_CORE:

			case TACX_NEO:
			case TACX_SATORI:
			case ELITE_DIRETO:
			case GENERIC_FITNESS_EQUIPMENT:
				return true;
			default:
				return false;
		}
	}

	// Covers every MELNOMEX variant, including BIKE and CLIMB, with no legacy flag, and also
	// WAHOO_DFU and WAHOO_BALANCE. WAHOO_DIRCON_ETHERNET is the only WAHOO_ constant that returns
	// false.
	public boolean isLegacyCompatible() {
		switch (this) {
			// WAHOO ELEMNTs
			case WAHOO_ELEMNT:
			case WAHOO_ELEMNT_BOLT:
			case WAHOO_ELEMNT_BOLT2:
			case WAHOO_ELEMNT_ROAM:
			case WAHOO_ELEMNT_MINI:
			case WAHOO_ELEMNT_RIVAL:

			case WAHOO_MELNOMEX:
			case WAHOO_MELNOMEX_SNAP:
			case WAHOO_MELNOMEX_CORE:
			case WAHOO_MELNOMEX_BIKE:
			case WAHOO_RFLKT:
			case WAHOO_RFLKT_PLUS:

			// TICKR family:
			case WAHOO_TICKR:
			case WAHOO_TICKR_RUN:
			case WAHOO_TICKR_X:
			case WAHOO_TICKR_FIT:

			case WAHOO_BALANCE:
			case WAHOO_BLUEHR:
			case WAHOO_BLUESC:
			case WAHOO_RPM:
			case WAHOO_RPM_SPEED:
			case WAHOO_DFU:
			case WAHOO_MELNOMEX_CLIMB:

			case WAHOO_HEADWIND:

			case WAHOO_POWER_PEDALS_LEFT:
			case WAHOO_POWER_PEDALS_RIGHT:
				return true;
			default:
				return false;
		}
	}

	// Passes legacy true, so WAHOO_MELNOMEX_BIKE counts here.
	public boolean isMelnomexOrClimb() {
		// True for WAHOO_MELNOMEX, _SNAP, _CORE, _BIKE and _CLIMB.
		return this == WAHOO_MELNOMEX_CLIMB || isMelnomex(true);
	}

	public boolean isElemntRival() {
		return this == WAHOO_ELEMNT_RIVAL;
	}
}
