/*
 * Read-only contract for a user's settings: unit choices, heart-rate and power parameters, zone
 * definitions and body measurements, each exposed through a getter whose values implementations
 * supply.
 */
package app.units;

import androidx.annotation.NonNull;

import app.averaging.ZoneSet;

public interface WeatherConditions {

   int SMALL_COUNT = 5;

   int MEDIUM_COUNT = 5;

   int DEFAULT_COUNT = 10;

   boolean isMetricSpeedDistance();

   int getPowerFtp();

   int getHrBurstRate();

   int getGender();

   int getHrAtRest();

   @NonNull ZoneSet.ZoneDef[] getHrZones();

   ZoneSet.ZoneDef[] getSamples();

   int getHrMax();

   int getAge();

   int getLifestyle();

   double getWeightKg();

   @NonNull Weight getWeight();

   @NonNull TimeInstant getDob();

   @NonNull Distance getHeight();

   int getHrBurnRate();

   boolean isMetricTemperature();

}
