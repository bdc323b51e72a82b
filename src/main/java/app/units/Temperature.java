/*
 * Holds an immutable temperature stored in degrees Celsius, converting Fahrenheit to Celsius on
 * input and back on output; each construction increments a shared LogCounter.
 */
package app.units;

import androidx.annotation.NonNull;

import app.log.LogCounter;

public class Temperature {


    @NonNull
    private static final String typeName = "Temperature";
    @NonNull
    private static final LogCounter unit = new LogCounter("Temperature", 100);
    /**
     * Must stay below unit, because the constructor increments unit during static initialisation.
     */
    @NonNull
    public static final Temperature ZERO = Temperature.ofCelsius(0.0);

    private final double value;

    private Temperature(double value) {
        this.value = value;
        unit.increment();
    }

    public static Temperature ofCelsius(double degCelcius) {
        return new Temperature(degCelcius);
    }

    public static Temperature ofFahrenheit(double degFahrenheit) {
        double degCelcius = Temperature.fahrenheitToCelsius(degFahrenheit);
        return new Temperature(degCelcius);
    }

    /**
     * Returns the temperature value in degrees Celsius.
     */
    public double getValue() {
        return this.value;
    }

    public double toFahrenheit() {
        return celsiusToFahrenheit(this.value);
    }

    @Override
    public String toString() {
        return "Temperature [degC=" + this.value + "]";
    }

    public static double celsiusToFahrenheit(double degC) {
        // For example, 100 gives 100 * 9 / 5 + 32 = 212.
        return (degC * 9f / 5f) + 32;
    }

    public static double fahrenheitToCelsius(double degF) {
        // Inverse of celsiusToFahrenheit: 212 gives 180 * 5 / 9 = 100.
        return (degF - 32) * 5.0 / 9.0;
    }
}
