package app.device.machine;

import app.device.api.BaseDevice;

/**
 * Validates if value fits valid machine bound.
 */
public interface RangeValidator extends BaseDevice {

    /**
     * Validates an equipment range.
     *
     * @param red Equipment max/min
     * @param green Current setting
     * @return True if valid input
     */
    boolean isInRange(int red, int green);

    /**
     * Validates power range.
     *
     * @param power Power to validate
     * @return True if range fit
     */
    boolean isValidPower(int power);

    /**
     * Validates HR range.
     *
     * @param heartRate HR to validate
     * @return True if range fit
     */
    boolean isValidHeartRate(int heartRate);
}
