/*
 * Turns one display page into a byte array by asking the sample factory for a result for each
 * field type the page lists, then sorting each field into one of four sections by how its value is
 * scaled and written. Fields with no result, no value or a stale value go to the status section as
 * a type code plus a status byte. Fresh values are scaled by a per-type factor, rounded and
 * written after their type code. Each section is built in its own Encoder during the loop, so
 * every entry count is known before the final buffer is assembled.
 */
package app.display;

import androidx.annotation.NonNull;

import app.codec.Encoder;
import app.fit.session.DataResults;
import app.log.Log2;
import app.units.Angle;

import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxDefnType;

/**
 * Keeps the page and sample source given at construction. Each call to encode asks the source for
 * new results, so two calls can give different bytes if the samples changed in between.
 */
public class DisplayPageEncoder {

    @NonNull
    private static final String LOG_TAG = "BDisplayPageEncoder";

    /**
     * Status byte for a field whose factory returned no result, or whose result held no value;
     * both cases share this code.
     */
    private static final int STATUS_NO_VALUE = 1;

    /**
     * Status byte for a field whose result has a value but reports itself as not fresh; that value
     * is not written.
     */
    private static final int STATUS_STALE = 2;

    /**
     * Supplies the ordered list of field types and the id written in the header.
     */
    @NonNull
    private final CruxDisplayPage page;

    /**
     * Builds one DataResults per field definition and may return null, which encode reports as
     * STATUS_NO_VALUE.
     */
    @NonNull
    private final DataResults.StdValueFactory sampleSource;

    public DisplayPageEncoder(@NonNull CruxDisplayPage page, @NonNull DataResults.StdValueFactory sampleSource) {
        this.page = page;
        this.sampleSource = sampleSource;
    }

    @NonNull
    public byte[] encode() {
        // Each section has its own buffer, and entries land in it in page order. Each counter
        // below must rise exactly once per entry written to its buffer, so that the count in the
        // header matches the bytes that follow.
        Encoder fixedData = new Encoder();
        Encoder varData = new Encoder();
        Encoder uintData = new Encoder();
        Encoder statusData = new Encoder();

        int numFixed = 0;
        int numVar = 0;
        int numUint = 0;
        int numStatus = 0;

        // The order of checks matters. A missing result is tested before its value is read, and
        // freshness only after a value is known to exist, so a field with no value is reported as
        // no value whether or not it is fresh.
        for (CruxDefnType cruxDefnType : page.getCruxDefnTypes()) {
            int cruxDefnTypeCode = cruxDefnType.getCode();
            DataResults sv = sampleSource.create(cruxDefnType.getCruxDefn());
            // A null here means the factory built no result for this definition, yet the field
            // still appears in the output as a status entry.
            if (sv == null) {
                Log2.verbose(LOG_TAG, "encode", cruxDefnType, "value null");
                statusData.writeUInt16(cruxDefnTypeCode);
                statusData.writeUInt8(STATUS_NO_VALUE);
                numStatus++;
                continue;
            }

            Double value = sv.getValue();
            if (value == null) {
                Log2.verbose(LOG_TAG, "encode", cruxDefnType, "value not sourced");
                statusData.writeUInt16(cruxDefnTypeCode);
                statusData.writeUInt8(STATUS_NO_VALUE);
                numStatus++;
                continue;
            }

            // Example: a fresh heart rate average of 150 goes on to the switch, while the same
            // value flagged not fresh is sent only as its code plus 2.
            if (!sv.isFresh()) {
                Log2.verbose(LOG_TAG, "encode", cruxDefnType, "value stale");
                statusData.writeUInt16(cruxDefnTypeCode);
                statusData.writeUInt8(STATUS_STALE);
                numStatus++;
                continue;
            }

            // Reached only for non-null, fresh values. If the type matches no case, no counter
            // changes, so the field is absent from every section and the counts stay in step with
            // the buffers.
            Log2.verbose(LOG_TAG, "encode", cruxDefnType, value);

            // Types not listed below are not encoded
            switch (cruxDefnType) {
                // Every case writes the type code first and then the scaled value to the same
                // Encoder, so a reader can pair each code with the value after it. Math.round
                // returns a long, which is cast to int before writing.
                case GEAR_SELECTION_NUMBER_FRONT_WITH_TOTAL:
                case GEAR_SELECTION_NUMBER_REAR:
                case GEAR_SELECTION_NUMBER_REAR_WITH_TOTAL:
                case GEAR_SELECTION_NUMBER_VISUAL: {
                    // The value passes through Angle.toGradePercent before the times-100 scaling,
                    // so the written number depends on that conversion rather than on the raw
                    // value.
                    int scaledValue = (int) Math.round(Angle.toGradePercent(value) * 100);
                    varData.writeUInt16(cruxDefnTypeCode);
                    varData.writeScaledSInt16(scaledValue);
                    numVar++;
                    break;
                }

                case GRADE_AVG: {
                    // Keeps three decimal places: 0.0425 becomes round(42.5) = 43 and goes through
                    // the signed writer, so negative averages keep their sign.
                    int scaledValue = (int) Math.round(value * 1000);
                    varData.writeUInt16(cruxDefnTypeCode);
                    varData.writeScaledSInt16(scaledValue);
                    numVar++;
                    break;
                }

                case DISTANCE_LAST_LAP: {
                    // The value is reduced modulo 360 and halved: 725 becomes 5, then 2.5, which
                    // rounds to 3. Java's % keeps the sign of the dividend, so -10 stays -10 and
                    // becomes -5.
                    int scaledValue = (int) Math.round((value % 360) * 0.5);
                    fixedData.writeUInt16(cruxDefnTypeCode);
                    fixedData.writeScaledUInt8(scaledValue);
                    numFixed++;
                    break;
                }

                case HEARTRATE_AVG:
                case HEARTRATE_LAP_AVG:
                case HEARTRATE_INTERVAL_AVG:
                case HEARTRATE_LAST_LAP_AVG:
                case HEARTRATE_LAP_MAX:
                case HEARTRATE_INTERVAL_MAX:
                case HEARTRATE_LAST_INTERVAL_AVG:
                case HEARTRATE_LAST_LAP_MAX:
                case HEARTRATE_LAST_INTERVAL_MAX:
                case SWIM_STROKES_LAST_INTERVAL:
                case POWER_ZONE:
                case SWIM_POOL_LENGTHS_INTERVAL:
                case HEARTRATE_MAX:
                case SWIM_POOL_LENGTHS:
                case HOR_ACC_GPS:
                case SWIM_POOL_LENGTHS_LAST_INTERVAL:
                case HEARTRATE_ZONE: {
                    // Multiplied by 60 before rounding, so 2.5 becomes 150.
                    int scaledValue = (int) Math.round(value * 60);
                    fixedData.writeUInt16(cruxDefnTypeCode);
                    fixedData.writeScaledUInt8(scaledValue);
                    numFixed++;
                    break;
                }

                case INTERVAL_NUMBER:
                case POWER_BIKE_LR_BALANCE_20S:
                case ROUTE_DISTANCE_NEXT_COURSE_POINT:
                case SPEED_LAP_MAX: {
                    // Rounded to the nearest whole number with no scaling: 12.4 gives 12 and 12.5
                    // gives 13.
                    int scaledValue = (int) Math.round(value);
                    fixedData.writeUInt16(cruxDefnTypeCode);
                    fixedData.writeScaledUInt8(scaledValue);
                    numFixed++;
                    break;
                }

                case GEAR_SELECTION_NUMBER_WITH_TOTAL:
                case GEAR_SELECTION_RATIO_NUMBER_OF_TEETH:
                case GRADE: {
                    // Offset by 500 and multiplied by 5, so values down to -500 map to zero or
                    // above before the unsigned write. A grade of -3.2 gives 496.8 times 5, which
                    // is 2484.
                    int scaledValue = (int) Math.round((value + 500) * 5);
                    varData.writeUInt16(cruxDefnTypeCode);
                    varData.writeScaledUInt16(scaledValue);
                    numVar++;
                    break;
                }

                case SWIM_STROKES:
                case SEGMENT_DURATION_ACTIVE:
                case SEGMENT_AHEAD_BEHIND_TIME:
                case SEGMENT_DURATION_TARGET:
                case DISTANCE_INTERVAL:
                case SEGMENT_DURATION_ESTIMATED:
                case DURATION_TOTAL: {
                    // Keeps two decimal places in the unsigned section: 3600.257 becomes
                    // round(360025.7) = 360026.
                    int scaledValue = (int) Math.round(value * 100);
                    uintData.writeUInt16(cruxDefnTypeCode);
                    uintData.writeScaledUInt32(scaledValue);
                    numUint++;
                    break;
                }

                case TIZ_PWR3:
                case TIZ_PWR4:
                case TIZ_PWR5:
                case TORQUE_BIKE:
                case TIZ_PWR7:
                case TIZ_PWR8:
                case TIZ_PWR6:
                case POWER_20M: {
                    // Keeps one decimal place: 245.36 becomes round(2453.6) = 2454.
                    int scaledValue = (int) Math.round(value * 10);
                    varData.writeUInt16(cruxDefnTypeCode);
                    varData.writeScaledUInt16(scaledValue);
                    numVar++;
                    break;
                }

                case TIZ_HR1:
                case TIZ_HR2:
                case TIZ_HR3:
                case TIZ_PWR2:
                case TIZ_HR5:
                case TIZ_PWR1:
                case TIZ_HR4: {
                    // Keeps two decimal places: 12.346 becomes round(1234.6) = 1235.
                    int scaledValue = (int) Math.round(value * 100);
                    varData.writeUInt16(cruxDefnTypeCode);
                    varData.writeScaledUInt16(scaledValue);
                    numVar++;
                    break;
                }

                case POWER_30M_MAX:
                case DESCENT_LAP:
                case HEARTRATE_PERC:
                case CADENCE_AVG:
                case BATTERY_LOCAL:
                case DESCENT_LAST_LAP:
                case BATTERY_REMOTE:
                case CADENCE_LAP_MAX:
                case CADENCE:
                case CADENCE_LAP_AVG:
                case CADENCE_LAST_LAP_AVG:
                case CADENCE_MAX:
                case CALORIES:
                case CALORIE_RATE:
                case GAP: {
                    // Keeps three decimal places: 1.25 becomes 1250.
                    int scaledValue = (int) Math.round(value * 1000);
                    varData.writeUInt16(cruxDefnTypeCode);
                    varData.writeScaledUInt16(scaledValue);
                    numVar++;
                    break;
                }

                case ELEVATION_MAX:
                case GEAR_SELECTION_NUMBER:
                case POWER_TIZ_VISUAL:
                case ELEVATION_MIN:
                case HEARTRATE_TIZ_VISUAL:
                case GEAR_SELECTION_NUMBER_FRONT:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MIN:
                case SWIM_STROKES_INTERVAL:
                case TORQUE_BIKE_03S:
                case POWER_BIKE_03S_PERCENT_FTP:
                case POWER_TO_WEIGHT_AVG:
                case POWER_BIKE_PERCENT_FTP_AVG:
                case SPEED_AVG:
                case POWER_BIKE_05S_PERCENT_FTP:
                case POWER_TO_WEIGHT_LAP_AVG:
                case POWER_BIKE_PERCENT_FTP_LAP:
                case SPEED_BEST_AVG:
                case POWER_BIKE_20S_PERCENT_FTP:
                case POWER_TO_WEIGHT_LAST_LAP_AVG:
                case POWER_BIKE_PERCENT_FTP_LAST_LAP:
                case SPEED_CMP_AVG:
                case POWER_BIKE_30S_PERCENT_FTP:
                case POWER_BIKE_TSS:
                case POWER_TO_WEIGHT:
                case SPEED_CMP_LAP_AVG:
                case POWER_BIKE_PERCENT_FTP:
                case SPEED:
                case POWER_03S_MAX:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_MAX:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_LAP_AVG:
                case POWER_05M:
                case POWER_05S_MAX:
                case POWER_05M_MAX:
                case POWER_05S:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION_AVG:
                case POWER_20S:
                case POWER_20S_MAX:
                case POWER_30M:
                case DESCENT:
                case SPEED_LAP_AVG:
                case SPEED_MAX: {
                    // Plain rounding into the variable section, so 31.7 becomes 32.
                    int scaledValue = (int) Math.round(value);
                    varData.writeUInt16(cruxDefnTypeCode);
                    varData.writeScaledUInt16(scaledValue);
                    numVar++;
                    break;
                }

                case POWER_30S:
                case POWER_60S:
                case POWER_60S_MAX:
                case POWER_AVG:
                case POWER_CMP_AVG:
                case POWER_30S_MAX:
                case POWER_60M:
                case POWER_60M_MAX:
                case POWER_CMP_LAP_AVG:
                case POWER_LAP_AVG:
                case POWER_LAP_MAX:
                case POWER_LAST_LAP_AVG:
                case POWER_MAX:
                case POWER_BIKE:
                case POWER_BIKE_NP:
                case POWER_BIKE_NP_LAP:
                case SPEED_LAST_LAP_AVG: {
                    // Multiplied by 2 so that half units survive: 120.25 becomes round(240.5) =
                    // 241.
                    int scaledValue = (int) Math.round(value * 2);
                    fixedData.writeUInt16(cruxDefnTypeCode);
                    fixedData.writeScaledUInt8(scaledValue);
                    numFixed++;
                    break;
                }

                // Uses the same factor and section as the group above, so entries from the two
                // groups differ only by their type code.
                case GAP_AVG:
                case GAP_LAP_AVG: {
                    int scaledValue = (int) Math.round(value * 2);
                    fixedData.writeUInt16(cruxDefnTypeCode);
                    fixedData.writeScaledUInt8(scaledValue);
                    numFixed++;
                    break;
                }

                case GRADE_LAP_AVG:
                case HEARTRATE:
                case GRADE_LAST_LAP_AVG:
                case HEADING_GPS: {
                    // Rounded without scaling and written through the signed writer, so -4.6
                    // becomes -5.
                    int scaledValue = (int) Math.round(value);
                    fixedData.writeUInt16(cruxDefnTypeCode);
                    fixedData.writeScaledSInt8(scaledValue);
                    numFixed++;
                    break;
                }

                case LENGTH_IS_ACTIVE:
                case SWOLF_LAST_LENGTH:
                case SWIM_STROKE_RATE:
                case DURATION_ACTIVE_LAST_LENGTH:
                case DURATION_ACTIVE_BEST:
                case DURATION_INTERVAL:
                case DURATION_ACTIVE:
                case DURATION_ACTIVE_LENGTH:
                case SEGMENT_DISTANCE_REMAINING:
                case MUSCLE_OXYGEN_TOTAL_CONCENTRATION:
                case MECHANICAL_WORK_BIKE:
                case MUSCLE_OXYGEN_SATURATED_PERCENT:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_AVG:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_AVG:
                case MUSCLE_OXYGEN_SATURATED_PERCENT_LAP_MAX:
                case POWER_BIKE_LR_BALANCE_AVG:
                case POWER_BIKE_LR_BALANCE_LAP_AVG:
                case POWER_BIKE_LR_BALANCE_LAST_LAP_AVG:
                case POWER_BIKE_PEDAL_SMOOTHNESS:
                case POWER_BIKE_PEDAL_SMOOTHNESS_AVG:
                case POWER_BIKE_PEDAL_SMOOTHNESS_LAP_AVG:
                case POWER_BIKE_PEDAL_SMOOTHNESS_LAST_LAP_AVG:
                case POWER_BIKE_TORQUE_EFFECTIVENESS: {
                    // Rounded without scaling into the unsigned section, unlike the other unsigned
                    // group, which keeps two decimals. For example, 87.5 becomes 88.
                    int scaledValue = (int) Math.round(value);
                    uintData.writeUInt16(cruxDefnTypeCode);
                    uintData.writeScaledUInt32(scaledValue);
                    numUint++;
                    break;
                }
            }

        }

        // Page header, then each section preceded by its entry count
        Encoder displayPage = new Encoder();

        // The header starts with a zero byte before the page id. The four section counts then
        // follow in the fixed order fixed, variable, unsigned, status, and a reader must use the
        // same order.
        displayPage.writeByte(0);
        displayPage.writeScaledUInt16(page.getId());
        // The count is written even when it is zero, so an empty section takes only its count byte
        // and a reader can still find the next section.
        displayPage.writeUInt8(numFixed);
        if (numFixed > 0) {
            displayPage.writeBytes(fixedData.toByteArray());
        }
        displayPage.writeUInt8(numVar);
        if (numVar > 0) {
            displayPage.writeBytes(varData.toByteArray());
        }
        displayPage.writeUInt8(numUint);
        if (numUint > 0) {
            displayPage.writeBytes(uintData.toByteArray());
        }
        displayPage.writeUInt8(numStatus);
        if (numStatus > 0) {
            displayPage.writeBytes(statusData.toByteArray());
        }

        // Every Encoder is created inside this call, so no state carries over from one call to the
        // next.
        return displayPage.toByteArray();
    }

}
