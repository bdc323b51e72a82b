package app.ant.datapage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dsi.ant.message.MessageUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Common battery status data page.
 * <ul>
 * <li>Byte 2: 0xFF when no battery is reported, else the number of batteries (bits 0-3) and the
 * battery identifier (bits 4-7)</li>
 * <li>Bytes 3-5: cumulative operating time in resolution units</li>
 * <li>Byte 6: fractional battery voltage (1/256 V)</li>
 * <li>Byte 7: coarse battery voltage (bits 0-3, 0xF = invalid), battery status (bits 4-6) and
 * resolution (bit 7: 1 = 2 seconds per unit, 0 = 16 seconds per unit)</li>
 * </ul>
 */
public class BattStatusPage extends DataPageBase {
    private final int operatingTimeUnits;
    private final int voltageFraction;
    private final int coarseVoltage;
    private final int numBatteries;
    private final int batteryIdentifier;
    private final boolean batteryPresent;

    private final com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus batteryStatus;
    private final Resolution resolution;

    public enum Resolution {
        SIXTEEN_SECONDS(16), TWO_SECONDS(2);

        private final int seconds;

        Resolution(int value) {
            this.seconds = value;
        }

        public int getSeconds() {
            return seconds;
        }

        public static Resolution fromFlag(boolean isTwoSeconds) {
            if (isTwoSeconds) {
                return TWO_SECONDS;
            } else {
                return SIXTEEN_SECONDS;
            }
        }
    }

    public BattStatusPage(@NonNull byte[] data) {
        int batteryStatusByte = (int) MessageUtils.numberFromBytes(data, 2, 1);
        // A value of 0xFF in byte 2 means no battery. The count and identifier are then -1, not
        // the nibbles of 0xFF.
        if (batteryStatusByte == 255) { // battery NOT present
            batteryPresent = false;
            numBatteries = -1;
            batteryIdentifier = -1;
        } else {
            batteryPresent = true;
            numBatteries = MessageUtils.h(batteryStatusByte, 0x0F, 0);
            batteryIdentifier = MessageUtils.h(batteryStatusByte, 0xF0, 4);
        }
        // Operating time and voltage are read whether or not a battery is reported.
        this.operatingTimeUnits = (int) MessageUtils.numberFromBytes(data, 3, 3);
        this.voltageFraction = (int) MessageUtils.numberFromBytes(data, 6, 1);
        int resByte = (int) MessageUtils.numberFromBytes(data, 7, 1);
        this.coarseVoltage = MessageUtils.h(resByte, 0x0F, 0);
        this.batteryStatus = com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus.getValueFromInt(MessageUtils.h(resByte, 0x70, 4));
        // Bit 7 set selects two seconds per unit; clear selects sixteen.
        this.resolution = Resolution.fromFlag(MessageUtils.b(MessageUtils.h(resByte, 0x80, 7)));
    }

    @Nullable
    public com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus getBatteryStatus() {
        return this.batteryStatus;
    }

    /**
     * @return the battery voltage in volts, or -1 when the coarse voltage is invalid
     */
    public double getVoltage() {
        if (hasVoltage()) {
            // Example: coarse 3 and fraction 128 give 3 + 128/256 = 3.5 V.
            return coarseVoltage + (voltageFraction / 256.0);
        }
        return -1;
    }

    /**
     * @return the whole volts of the battery voltage, 0x0F when invalid
     */
    public int getCoarseVoltage() {
        return coarseVoltage;
    }

    /**
     * @return the cumulative operating time in units of {@link #getResolutionSeconds()} seconds
     */
    public int getOperatingTimeUnits() {
        return operatingTimeUnits;
    }

    /**
     * @return the number of seconds per operating time unit
     */
    public int getResolutionSeconds() {
        return resolution.getSeconds();
    }

    /**
     * @return Total seconds given the time units of the clock and the total number of units.
     */
    public int getTotalSeconds() {
        // The result fits in an int: the largest 3-byte count, 16777215 units, times 16 s is
        // 268435440.
        return operatingTimeUnits * getResolutionSeconds();
    }

    /**
     * @return the time the sensor has been on formatted as days, hours and related units
     */
    public String getFormattedOperatingTime() {
        long seconds = getTotalSeconds();
        if (seconds < 0) {
            return "<Invalid>";
        }
        // Example: 90061 s splits into 1 day, 1 hour, 1 minute and 1 second, each step subtracting
        // what the larger unit took.
        long days = TimeUnit.SECONDS.toDays(seconds);
        seconds -= TimeUnit.DAYS.toSeconds(days);
        long hours = TimeUnit.SECONDS.toHours(seconds);
        seconds -= TimeUnit.HOURS.toSeconds(hours);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        seconds -= TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.US, "%d days, %d:%02d:%02d", days, hours, minutes, seconds);
    }

    /**
     * @return the fractional part of the battery voltage in 1/256 volts
     */
    public int getVoltageFraction() {
        return voltageFraction;
    }

    /**
     * @return the 4-bit battery identifier, -1 when no battery is reported
     */
    public int getBatteryIdentifier() {
        return batteryIdentifier;
    }

    /**
     * @return the 4-bit number of batteries, -1 when no battery is reported
     */
    public int getNumBatteries() {
        return numBatteries;
    }

    public boolean isBatteryPresent() {
        return batteryPresent;
    }

    public boolean hasVoltage() {
        // A coarse nibble of 0x0F marks the voltage invalid; getVoltage() then returns -1 instead
        // of a computed value.
        return coarseVoltage != 0x0F;
    }

    @Override
    public String toString() {
        return "ANTDataPageCommonBattStatus [ numBatt=" + numBatteries + " status=" + batteryStatus + "]";
    }
}
