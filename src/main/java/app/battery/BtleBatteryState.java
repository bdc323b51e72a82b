/*
 * Decodes a one-byte battery power state into four two-bit fields and keeps them as immutable enum
 * values. The byte-taking constructor splits the byte with shifts and masks: presence in bits 0–1,
 * discharge in bits 2–3, charging in bits 4–5 and critical level in bits 6–7. It passes each
 * two-bit code to its enum's fromValue. In each enum, code 0 is UNKNOWN and codes 1–3 are the
 * other three states in declaration order. The no-argument constructor yields a state with every
 * field UNKNOWN.
 */
package app.battery;

/**
 * A special BTLE Battery Power State
 */
public class BtleBatteryState {

    protected final PresenceState present;

    protected final DischargeState discharging;

    protected final ChargingState charging;

    protected final CriticalLevel critical;

    /**
     * Worked example: 0xB7 is binary 1011 0111. Bits 0–1 are 3, giving PRESENT. Bits 2–3 are 1,
     * giving DischargeState NOT_SUPPORTED. Bits 4–5 are 3, giving CHARGING. Bits 6–7 are 2, giving
     * GOOD_LEVEL.
     */
    public BtleBatteryState(byte powerState) {
        this.present = PresenceState.fromValue(powerState & 0x03);
        this.discharging = DischargeState.fromValue((powerState >> 2) & 0x03);
        this.charging = ChargingState.fromValue((powerState >> 4) & 0x03);
        // The byte is sign-extended to int before the shift, so 0xB7 shifted right by 6 gives -2,
        // not 2. The & 0x03 mask keeps only the two low bits, here 2, so negative bytes still
        // decode to codes 0–3.
        this.critical = CriticalLevel.fromValue((powerState >> 6) & 0x03);
    }

    public ChargingState getCharging() {
        return charging;
    }

    public CriticalLevel getCritical() {
        return critical;
    }

    public DischargeState getDischarging() {
        return discharging;
    }

    public PresenceState getPresent() {
        return present;
    }

    @Override
    public String toString() {
        return "BTLEBatteryPowerState ["
                + "present=" + present
                + ", charging=" + charging
                + ", discharging=" + discharging
                + ", critical=" + critical
                + "]";
    }

    /**
     * Sets all four fields directly with no decoding. Because it is protected, only subclasses and
     * this package can build a state from chosen enum values.
     */
    protected BtleBatteryState(PresenceState present, DischargeState discharging,
                               ChargingState charging, CriticalLevel critical) {
        this.present = present;
        this.discharging = discharging;
        this.charging = charging;
        this.critical = critical;
    }

    public BtleBatteryState() {
        this(PresenceState.UNKNOWN,
                DischargeState.UNKNOWN,
                ChargingState.UNKNOWN,
                CriticalLevel.UNKNOWN);
    }

    public enum DischargeState {
        UNKNOWN(0x00),
        NOT_SUPPORTED(0x01),
        NOT_DISCHARGING(0x02),
        DISCHARGING(0x03);

        /**
         * values() returns a new array on each call, so the array is built once and reused by
         * every fromValue lookup.
         */
        private static final DischargeState[] VALUES = DischargeState.values();

        private final int value;

        DischargeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans for the constant whose code equals value. All four two-bit codes are mapped, so
         * the UNKNOWN fallback only applies when a caller passes a number outside 0–3.
         */
        public static DischargeState fromValue(int value) {
            for (DischargeState dischargeState : VALUES) {
                if (dischargeState.getValue() == value)
                    return dischargeState;
            }
            return UNKNOWN;
        }
    }

    public enum ChargingState {
        UNKNOWN(0x00),
        NOT_CHARGEABLE(0x01),
        NOT_CHARGING(0x02),
        CHARGING(0x03);

        private static final ChargingState[] VALUES = ChargingState.values();

        private final int value;

        ChargingState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static ChargingState fromValue(int value) {
            for (ChargingState chargingState : VALUES) {
                if (chargingState.getValue() == value)
                    return chargingState;
            }
            return UNKNOWN;
        }
    }

    public enum CriticalLevel {
        UNKNOWN(0x00),
        NOT_SUPPORTED(0x01),
        GOOD_LEVEL(0x02),
        CRITICALLY_LOW_LEVEL(0x03);

        private static final CriticalLevel[] VALUES = CriticalLevel.values();

        private final int value;

        CriticalLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CriticalLevel fromValue(int value) {
            for (CriticalLevel criticalLevel : VALUES) {
                if (criticalLevel.getValue() == value)
                    return criticalLevel;
            }
            return UNKNOWN;
        }
    }

    public enum PresenceState {
        UNKNOWN(0x00),
        NOT_SUPPORTED(0x01),
        NOT_PRESENT(0x02),
        PRESENT(0x03);

        private static final PresenceState[] VALUES = PresenceState.values();

        private final int value;

        PresenceState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static PresenceState fromValue(int value) {
            for (PresenceState presenceState : VALUES) {
                if (presenceState.getValue() == value)
                    return presenceState;
            }
            return UNKNOWN;
        }
    }
}
