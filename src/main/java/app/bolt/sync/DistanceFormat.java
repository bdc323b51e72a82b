/*
 * Formats distances, durations and percentages for display, choosing metric or imperial units from
 * the speed/distance setting held by StdCfgManager. The static helpers pick a unit code from a
 * distance's size (unitFor) and turn it into a label or formatted text. The instance overrides
 * change how StdFormatter renders kilometres, miles, feet, durations and fields that have no
 * source. Unit codes are plain ints: 11 km, 12 mi, 20 m, 21 ft.
 */
package app.bolt.sync;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.units.Distance;
import app.units.TimePeriod;
import com.ralrevio.boltcompanion.R;
import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;

import com.ralrevio.crux.track.CruxDefn;

public class DistanceFormat extends StdFormatter {

    public DistanceFormat(@NonNull Context context) {
        super(context);
    }

    /**
     * If the provided elapsedTimeMillis >= TEN_HOURS this will append the HOURS label to the
     * provided formattedTime.
     */
    public static @NonNull
    String withHoursSuffix(@NonNull Context context, @NonNull String formattedTime, long elapsedTimeMillis) {
        // The threshold is inclusive, so a period of exactly ten hours already gets the label.
        if (elapsedTimeMillis >= TimePeriod.TEN_HOURS.getMillisValue()) {
            return formattedTime + " " + context.getString(R.string.HOURS);
        } else {
            return formattedTime;
        }
    }

    public static @NonNull
    String formatDistance2(double meters, int distanceUnit) {
        // 37 selects the unit from the distance itself
        if (distanceUnit == 37) {
            // For example, 2500 m with the metric setting gives 11, so the value is shown in
            // kilometres.
            distanceUnit = unitFor(meters);
        }
        return StdFormatter.getInstance().formatDistance(meters, distanceUnit);
    }

    @SuppressLint("SwitchIntDef")
    public static @NonNull
    String getToGoLabel(@NonNull Context context, double meters) {
        // unitFor returns only the four codes handled below, so the assertion and empty string
        // after the switch are reached only if that set changes.
        int unit = unitFor(meters);
        switch (unit) {
            case 12: // miles
                return context.getString(R.string.bdefn_togo_mi);
            case 11: // kilometers
                return context.getString(R.string.bdefn_togo_km);
            case 21: // feet
                return context.getString(R.string.bdefn_togo_ft);
            case 20: // meters
                return context.getString(R.string.bdefn_togo_m);
        }

        Log2.reportAssertion(unit);
        return "";
    }

    public static int unitFor(double meters) {
        // The 1000 threshold is checked in the user's small unit, meters or feet. For example, 500
        // m is about 1640 ft, so imperial gives miles (12) while metric gives meters (20). 200 m
        // is about 656 ft, which gives feet (21). Negative values are judged by their magnitude.
        boolean metric = StdCfgManager.getInstance().isMetricSpeedDistance();
        double value;
        if (metric) {
            value = meters;
        } else {
            value = Distance.metersToFeet(meters);
        }

        // 11 = km, 12 = mi, 20 = m, 21 = ft
        if ((value >= 1000) || (value <= -1000)) {
            return metric ? 11 : 12;
        } else {
            return metric ? 20 : 21;
        }
    }

    public static int defaultUnit() {
        // This is the large unit for the current setting, and no distance is considered.
        if (StdCfgManager.getInstance().isMetricSpeedDistance()) {
            return 11;
        } else {
            return 12;
        }
    }

    @Override
    public @NonNull
    String getNotSourcedDisplay(@NonNull CruxDefn cruxDefn) {
        // Ascent and descent fields show 0 when unsourced, and the next-course-point distance
        // shows a pair of dashes. Every other type gets the parent's display.
        switch (cruxDefn.getCruxDataType()) {
            case DESCENT:
            case DESCENT_GPS:
            case DESCENT_BAROM:
            case DESCENT_ROUTE:
            case ASCENT:
            case ASCENT_GPS:
            case ASCENT_BAROM:
            case ASCENT_ROUTE:
                return "0";
            case ROUTE_DISTANCE_NEXT_COURSE_POINT:
                return "--";
        }

        return super.getNotSourcedDisplay(cruxDefn);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public @NonNull
    String formatDistance(double meters, int distanceUnit) {
        // Only km and mi get one decimal place here; for example, 1234 m with code 11 is formatted
        // from 1.234. Meters, feet and other codes use the parent's formatting.
        switch (distanceUnit) {
            case 11: // kilometers
                return formatDecimalOne(Distance.metersToKilometers(meters));
            case 12: // miles
                return formatDecimalOne(Distance.metersToMiles(meters));
        }
        return super.formatDistance(meters, distanceUnit);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public @NonNull
    String formatDistanceKm(double meters, int distanceUnit) {
        // Unlike formatDistance, this also converts feet, and every branch returns an integer
        // string.
        switch (distanceUnit) {
            case 11: // kilometers
                return formatInteger(Distance.metersToKilometers(meters));
            case 12: // miles
                return formatInteger(Distance.metersToMiles(meters));
            case 21: // feet
                return formatInteger(Distance.metersToFeet(meters));
        }
        // Units other than km, mi and ft format the raw meter value as an integer.
        return super.formatInteger(meters);
    }

    @Override
    public @NonNull
    String formatDurationHms(long elapsedTimeMillis) {
        // Round to whole second
        elapsedTimeMillis = 1000L * Math.round(((double) elapsedTimeMillis) / 1000.0);

        TimePeriod timePeriod = TimePeriod.fromMillis(elapsedTimeMillis);
        return timePeriod.formatBestFit(null, "[H]:[mm]", "[H]:[mm]:[ss]", "[mm]:[ss]", "[mm]:[ss]");
    }

    @Override
    public @NonNull
    String formatRoundedInt(double val) {
        // Returns the integer text of val followed by a percent sign.
        return formatInteger(val) + "%";
    }
}
