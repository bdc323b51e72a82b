/*
 * Formats distances itself for two unit codes and passes every other code to StdFormatter. Code 11
 * converts meters with metersToMiles and code 12 with metersToKilometers, and both are shown
 * through formatDecimalTwo.
 */
package com.ralrevio.boltcompanion;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.units.Distance;
import app.fit.session.StdFormatter;

public class UnitValueFormatter extends StdFormatter {

    public UnitValueFormatter(@NonNull Context context) {
        super(context);
    }

    @SuppressLint("SwitchIntDef")
    @NonNull
    @Override
    public String formatDistance(double meters, int units) {

        switch (units) {
            case 11:
                return formatDecimalTwo(Distance.metersToMiles(meters));

            case 12:
                return formatDecimalTwo(Distance.metersToKilometers(meters));

            default:
                return super.formatDistance(meters, units);
        }
    }
}
