/*
 * Fills a workout history summary card from a stored workout period. bindView reads the period
 * from the card base class, resolves the card type, and for the SUMMARY type writes a header, a
 * name line and six label/value rows. The first three rows depend on the workout type code, and
 * the last three always show total, moving and paused or rest time. Outside the dashboard it also
 * sets up an edit button and a "recorded on" device line. The header title is built by
 * formatSummaryTitle from the period's start time.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.device.DistanceUnit;
import app.metrics.StdWorkoutDetailsResult;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.fit.session.WorkoutId;
import app.fit.session.StdPeriodDao;
import com.ralrevio.boltcompanion.R;
import app.log.Log2;
import app.util2.Pair;
import app.units.TimeInstant;

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.crux.track.CruxWorkoutTypeUtils;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.common.UIItemSimpleLine2;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Card that renders one workout's summary. All of its state comes from the host and base-class
 * getters on each bind.
 */
public class WorkoutDetailsSummaryCard extends WorkoutDetailsCard {

    @NonNull
    private final static String TAG = "UIWorkoutDetailsCardSummary";

    public WorkoutDetailsSummaryCard(@NonNull CardHost host, @NonNull HistoryCardType cardType) {
        super(host, cardType);
    }

    /**
     * Binds rootView in one pass, with no state kept between calls. An early return on a missing
     * session or an unknown card type leaves the views as the layout or a previous bind left them.
     */
    @Override
    public void bindView(@NonNull View rootView, boolean isDashboardCard) {
        // A null session means there is nothing to show, so the bind stops after logging.
        StdPeriod stdPeriod = getSession();
        if (stdPeriod == null) {
            Log2.error(TAG, "populateView no stdPeriod");
            return;
        }

        WorkoutId workoutId = stdPeriod.getWorkoutId();
        int cardTypeId = getCardTypeId();

        // The stored code is mapped back to the enum. A code with no matching type logs the raw id
        // and stops.
        HistoryCardType cardType = HistoryCardType.fromCode(cardTypeId);
        if (cardType == null) {
            Log2.errorArg(TAG, "populateView bad cardTypeCode", cardTypeId);
            return;
        }

        // The trailing notes give the default role of each row, but the titles of rows two and
        // three are set per workout type further down.
        UIItemHeaderIcon vWdScHeader = rootView.findViewById(R.id.wd_sc_header);
        TextView vWorkoutDetails = rootView.findViewById(R.id.wd_sc_workout_details);
        UIItemSimpleLine2 vPlaceHolder1 = rootView.findViewById(R.id.wd_sc_placeHolder1);  // Distance
        UIItemSimpleLine2 vPlaceHolder2 = rootView.findViewById(R.id.wd_sc_placeHolder2);  // Avg speed
        UIItemSimpleLine2 vPlaceHolder3 = rootView.findViewById(R.id.wd_sc_placeHolder3);  // Ascent
        UIItemSimpleLine2 vPlaceHolder4 = rootView.findViewById(R.id.wd_sc_placeHolder4);  // Total time
        UIItemSimpleLine2 vPlaceHolder5 = rootView.findViewById(R.id.wd_sc_placeHolder5);  // Moving time
        UIItemSimpleLine2 vPlaceHolder6 = rootView.findViewById(R.id.wd_sc_placeHolder6);  // Paused Time

        // The formatter chosen here is the default. Some branches below replace it, and whichever
        // is current at the end also formats the three duration rows.
        final int workoutTypeCode = stdPeriod.getCruxWorkoutType();
        StdFormatter.UnitFormatter stdFormatter = StdFormatter.getFormatterFor(workoutTypeCode);

        // Only SUMMARY has a case, so any other card type leaves the view unbound.
        switch (cardType) {
            case SUMMARY:

                int sessionIndex = stdPeriod.getSessionIndex();
                // The workout record can be null. In that case the name line stays hidden.
                StdPeriodDao workoutRecord = StdPeriodDao.queryWorkoutOf(workoutId);

                vWdScHeader.setTitleTextColor(R.color.uii_text_std);
                int iconResId = CruxWorkoutTypeUtils.getIconId(workoutTypeCode);
                // Workout type code 63 takes its header icon from the host's label for this
                // session index instead of the type's icon.
                if (workoutTypeCode == 63) {
                    iconResId = getHost().getLabelResId(sessionIndex);
                }
                vWdScHeader.setIconResource(iconResId);

                vWdScHeader.setTitleText(formatSummaryTitle(stdPeriod.getStartTimeMs()), false);

                // The name line is hidden first and shown only when a record exists. An empty
                // stored name falls back to the workout type's string resource.
                vWorkoutDetails.setVisibility(View.GONE);

                if (workoutRecord != null) {
                    String workoutName = workoutRecord.getName();
                    if (!TextUtils.isEmpty(workoutName)) {
                        vWorkoutDetails.setText(workoutName);
                    } else {
                        vWorkoutDetails.setText(CruxWorkoutTypeUtils.getStringId(stdPeriod.getCruxWorkoutType()));
                    }
                    vWorkoutDetails.setVisibility(View.VISIBLE);
                }

                // Missing values read as 0. The accumulated-over-time distance is the input for
                // the average speed or pace row in every branch.
                final double totalDistance =
                        stdPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0);
                final double distanceOverTime =
                        stdPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0);
                final boolean isSwim = CruxWorkoutType.isSwim(workoutTypeCode);

                vPlaceHolder1.setTitleText(R.string.Distance, false);

                // Rows one to three vary by workout type code. Codes 26 and 0 use their own
                // formatter, codes 1 and 63 share the formatter for 1, code 25 formats with
                // explicit unit codes, and every other code keeps the default formatter.
                if (workoutTypeCode == 26) {
                    stdFormatter = StdFormatter.getFormatterFor(26);

                    Pair<String, Integer> distance = stdFormatter.formatValueAndUnitsPair(CruxDataType.DISTANCE_SWIM, totalDistance, "[v]");
                    vPlaceHolder1.setValueText(distance.first, distance.second);

                    Pair<String, Integer> avgPace = stdFormatter.formatValueAndUnitsPair(CruxDataType.SPEED_SWIM, distanceOverTime, "[v]");
                    vPlaceHolder2.setTitleText(R.string.Average_pace, false);
                    vPlaceHolder2.setValueText(avgPace.first, avgPace.second);

                    final double totalAscent = stdPeriod.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0);
                    Pair<String, Integer> ascent = stdFormatter.formatValueAndUnitsPair(CruxDataType.ASCENT, totalAscent, "[v]");
                    vPlaceHolder3.setTitleText(R.string.Elevation_gain, false);
                    vPlaceHolder3.setValueText(ascent.first, ascent.second);

                } else if (workoutTypeCode == 25) {

                    // For code 25 the unit and the third-row value come from the card's data
                    // source. Either may be null, and the nulls are logged but do not stop the
                    // bind.
                    final StdWorkoutDetailsResult stdWorkoutDetailsResult = getDataSource();

                    DistanceUnit poolLengthUnit = null;
                    Float poolLengthM = null;
                    if (stdWorkoutDetailsResult != null) {
                        poolLengthM = stdWorkoutDetailsResult.getAverageSpeed();
                        poolLengthUnit = stdWorkoutDetailsResult.getWorkoutSummary();

                        if (poolLengthM == null) {
                            Log2.error(TAG, "poolLengthM null");
                        }
                        if (poolLengthUnit == null) {
                            Log2.error(TAG, "poolLengthUnit null - values and units may not show correctly.");
                        }
                    }

                    // The unit codes follow the data source's unit. STATUTE gives 46 for distance
                    // and 45 for speed, while null or any other unit gives 20 and 44. The same
                    // distance code also formats the third row.
                    int distanceUnit = poolLengthUnit == DistanceUnit.STATUTE ? 46 : 20;
                    int speedUnit = poolLengthUnit == DistanceUnit.STATUTE ? 45 : 44;

                    String distance =
                            stdFormatter.formatValue(CruxDataType.DISTANCE, totalDistance, distanceUnit, "[v]");
                    vPlaceHolder1.setValueText(distance, distanceUnit);

                    String avgPace =
                            stdFormatter.formatValue(CruxDataType.SPEED, distanceOverTime, speedUnit, "[v]");
                    vPlaceHolder2.setTitleText(R.string.Average_pace, false);
                    vPlaceHolder2.setValueText(avgPace, speedUnit);

                    // A null third-row value is shown as 0 in the chosen distance unit instead of
                    // being left blank.
                    float poolLengthMeters = poolLengthM != null ? poolLengthM : 0;
                    String poolLength =
                            stdFormatter.formatValue(CruxDataType.DISTANCE, poolLengthMeters, distanceUnit, "[v]");
                    vPlaceHolder3.setTitleText(R.string.Pool_length, false);
                    vPlaceHolder3.setValueText(poolLength, distanceUnit);

                } else if (workoutTypeCode == 0) {
                    // Code 0 uses the bike distance and bike speed data types with its own
                    // formatter, and titles row two as average speed.
                    stdFormatter = StdFormatter.getFormatterFor(0);

                    Pair<String, Integer> distance =
                            stdFormatter.formatValueAndUnitsPair(CruxDataType.DISTANCE_BIKE, totalDistance, "[v]");
                    vPlaceHolder1.setValueText(distance.first, distance.second);

                    Pair<String, Integer> avgSpeed =
                            stdFormatter.formatValueAndUnitsPair(CruxDataType.SPEED_BIKE, distanceOverTime, "[v]");
                    vPlaceHolder2.setTitleText(R.string.Average_speed, false);
                    vPlaceHolder2.setValueText(avgSpeed.first, avgSpeed.second);

                    // ELEVATION_GAIN
                    final double totalAscent = stdPeriod.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0);
                    Pair<String, Integer> ascent = stdFormatter.formatValueAndUnitsPair(CruxDataType.ASCENT, totalAscent, "[v]");
                    vPlaceHolder3.setTitleText(R.string.Elevation_gain, false);
                    vPlaceHolder3.setValueText(ascent.first, ascent.second);

                } else if (workoutTypeCode == 1 || workoutTypeCode == 63) {

                    // Code 63 is formatted exactly like code 1. The row uses the generic SPEED
                    // data type but carries the average pace title.
                    stdFormatter = StdFormatter.getFormatterFor(1);

                    Pair<String, Integer> distance =
                            stdFormatter.formatValueAndUnitsPair(CruxDataType.DISTANCE_BIKE, totalDistance, "[v]");
                    vPlaceHolder1.setValueText(distance.first, distance.second);

                    Pair<String, Integer> avgSpeed =
                            stdFormatter.formatValueAndUnitsPair(CruxDataType.SPEED, distanceOverTime, "[v]");
                    vPlaceHolder2.setTitleText(R.string.Average_pace, false);
                    vPlaceHolder2.setValueText(avgSpeed.first, avgSpeed.second);

                    // ELEVATION_GAIN
                    final double totalAscent = stdPeriod.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0);
                    Pair<String, Integer> ascent = stdFormatter.formatValueAndUnitsPair(CruxDataType.ASCENT, totalAscent, "[v]");
                    vPlaceHolder3.setTitleText(R.string.Elevation_gain, false);
                    vPlaceHolder3.setValueText(ascent.first, ascent.second);

                } else {

                    Pair<String, Integer> distance =
                            stdFormatter.formatValueAndUnitsPair(CruxDataType.DISTANCE, totalDistance, "[v]");
                    vPlaceHolder1.setValueText(distance.first, distance.second);

                    Pair<String, Integer> avgSpeed =
                            stdFormatter.formatValueAndUnitsPair(CruxDataType.SPEED, distanceOverTime, "[v]");
                    vPlaceHolder2.setTitleText(R.string.Average_speed, false);
                    vPlaceHolder2.setValueText(avgSpeed.first, avgSpeed.second);
                    // Only code 62 hides row two. INVISIBLE keeps its space in the layout. This
                    // branch sets visibility for any code it handles, while the other branches
                    // never touch it.
                    vPlaceHolder2.setVisibility(workoutTypeCode == 62 ? View.INVISIBLE : View.VISIBLE);

                    // ELEVATION_GAIN
                    final double totalAscent = stdPeriod.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0);
                    Pair<String, Integer> ascent = stdFormatter.formatValueAndUnitsPair(CruxDataType.ASCENT, totalAscent, "[v]");
                    vPlaceHolder3.setTitleText(R.string.Elevation_gain, false);
                    vPlaceHolder3.setValueText(ascent.first, ascent.second);
                }

                // The three duration rows are formatted with whatever formatter the branch above
                // left in place.
                final double totalDuration =
                        stdPeriod.getValue(CruxDataType.DURATION_TOTAL, CruxAvgType.ACCUM, 0);
                String totalDurationStr = stdFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totalDuration, "[v]");
                vPlaceHolder4.setTitleText(R.string.Total_time, false);
                vPlaceHolder4.setValueTextAnimated(totalDurationStr, false);

                // Swim workouts read swim-specific active and idle durations. All three values are
                // still formatted as DURATION_TOTAL, so the rows share one time format.
                CruxDataType activeDurationDataType = isSwim ? CruxDataType.DURATION_SWIM_ACTIVE : CruxDataType.DURATION_ACTIVE;
                final double activeDuration =
                        stdPeriod.getValue(activeDurationDataType, CruxAvgType.ACCUM, 0);
                String activeStr = stdFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, activeDuration, "[v]");
                vPlaceHolder5.setTitleText(R.string.Moving_time, false);
                vPlaceHolder5.setValueTextAnimated(activeStr, false);

                CruxDataType pausedDurationDataType = isSwim ? CruxDataType.DURATION_SWIM_IDLE : CruxDataType.DURATION_PAUSED;
                final double pausedDuration =
                        stdPeriod.getValue(pausedDurationDataType, CruxAvgType.ACCUM, 0);
                String pauseStr = stdFormatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, pausedDuration, "[v]");
                // The last row is titled rest time for swims and paused time otherwise, matching
                // the idle or paused value read above.
                int pauseHeaderStrId = isSwim ? R.string.Rest_time : R.string.Paused_time;
                vPlaceHolder6.setTitleText(pauseHeaderStrId, false);
                vPlaceHolder6.setValueTextAnimated(pauseStr, false);

                // The per-session summary is shown for multisport types, or on the dashboard when
                // a specific leg (index above 0) is selected. A null workout summary from the host
                // skips it, leaving the view's visibility unchanged.
                if (CruxWorkoutType.isMultiSport(workoutTypeCode) || (isDashboardCard && sessionIndex > 0)) {
                    // Multisport summary or summary showing the selected leg

                    UIWorkoutDetailsSessionSummary vSessionsSummary =
                            rootView.findViewById(R.id.wd_sc_sessions_summary);

                    StdWorkoutDetailsResult stdWorkoutDetails = getHost().getWorkoutSummary();

                    if (stdWorkoutDetails != null) {
                        vSessionsSummary.setVisibility(View.VISIBLE);
                        vSessionsSummary.populateView(
                                stdWorkoutDetails.getSessions(),
                                new UIWorkoutDetailsSessionSummary.SessionIconProvider() {
                                    @Override
                                    public int getIconId(int sessionNumber) {
                                        // Each session row's icon comes from the host's label for
                                        // that session number, the same source used for the code
                                        // 63 header icon.
                                        return getHost().getLabelResId(sessionNumber);
                                    }
                                });
                    }
                }

                // The edit button and device line exist only on the full details screen, so
                // dashboard cards skip this whole block.
                if (!isDashboardCard) {
                    final UIButton vEditWorkout = rootView.findViewById(R.id.wd_sc_edit_workout);

                    StdWorkoutDetailsResult stdWorkoutDetails = getHost().getWorkoutSummary();

                    if (stdWorkoutDetails != null) {
                        // For a workout with more than one session, the edit-legs button shows
                        // only when sessionIndex is -1. For example, index 2 hides it. A single
                        // session always shows the button, labelled for lengths when the code is
                        // 25.
                        if (stdWorkoutDetails.getSessions().size() > 1) {
                            // Multi session workout
                            vEditWorkout.setText(R.string.Edit_legs);
                            vEditWorkout.setVisibility(sessionIndex == -1 ? View.VISIBLE : View.GONE);
                        } else {
                            // Single session workout
                            vEditWorkout.setText(workoutTypeCode == 25 ? R.string.Edit_lengths : R.string.Edit_workout);
                            vEditWorkout.setVisibility(View.VISIBLE);
                        }

                        vEditWorkout.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The click hands the captured sessionIndex back to the
                                        // host, so it reports the session that was current when
                                        // this bind ran.
                                        getHost().onSelectSession(sessionIndex);
                                    }
                                }
                        );
                    }

                    UIItemHeaderIcon vWdScDeviceHeader = rootView.findViewById(R.id.wd_sc_workout_device);

                    final Context context = getHost().getContext();
                    // The localized "recorded on" text has its "%s" replaced with the product name
                    // chosen below. The default case leaves the text unreplaced and the header
                    // icon unchanged.
                    String recordedOn = context.getString(R.string.Recorded_on_);

                    // The product type comes from the app token stored in the workout id. Several
                    // type values share one label and icon, as the grouped cases show.
                    switch (CruxWahooProductTypeApp.fromAppToken(workoutId.getAppToken())) {
                        case 0:
                        case 1:
                        case 2:
                        case 4:
                        case 15:
                            recordedOn = recordedOn.replace("%s", context.getString(R.string.product_type_roam));
                            vWdScDeviceHeader.setIconResource(R.drawable.ic_generic_computer);
                            break;
                        case 3:
                            recordedOn = recordedOn.replace("%s", context.getString(R.string.product_type_rival));
                            vWdScDeviceHeader.setIconResource(R.drawable.ic_sensor_generic_watch);
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            recordedOn = recordedOn.replace("%s", context.getString(R.string.product_type_wahoo_app));
                            vWdScDeviceHeader.setIconResource(R.drawable.ic_generic_phone);
                            break;
                        case 13:
                        case 14:
                            recordedOn = recordedOn.replace("%s", context.getString(R.string.product_type_unknown));
                            vWdScDeviceHeader.setIconResource(R.drawable.ic_more);
                            break;
                        case 16:
                            recordedOn = recordedOn.replace("%s", context.getString(R.string.product_type_tickr_x));
                            vWdScDeviceHeader.setIconResource(R.drawable.ic_sensor_tickr_x);
                            break;
                        default:
                            break;
                    }

                    vWdScDeviceHeader.setTitleText(recordedOn, false);
                    vWdScDeviceHeader.setTitleTextColor(R.color.uii_text_std);
                }

                break;
        }
    }

    /**
     * Builds the header title as either "Today" or the long date, followed by the localized "at",
     * the 12-hour time and the localized am/pm string. With no context it returns only the date
     * and time.
     */
    @NonNull
    private String formatSummaryTitle(long startTimeMs) {
        Log2.verbose(TAG, "getSummaryTitle startTimeMs", startTimeMs);
        final TimeInstant ti = TimeInstant.ofEpochMillis(startTimeMs);

        final String currentDate = ti.formatDateTime(DateFormat.LONG, null);
        // "hh" gives a zero-padded 12-hour clock with US digits. The am/pm marker is not in this
        // pattern and is appended separately from the context strings.
        final String currentTime = ti.formatWith(new SimpleDateFormat("hh:mm", Locale.US));

        final Context context = getHost().getContext();
        if (context != null) {
            final String at = context.getString(R.string.at);

            // A Calendar in the default time zone decides am or pm. For example, a start at 15:05
            // local time gives AM_PM 1 and the pm string.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTimeMs);

            String amPM;
            if (calendar.get(Calendar.AM_PM) == 0) {
                amPM = context.getString(R.string.am);
            } else {
                amPM = context.getString(R.string.pm);
            }

            final StringBuilder sb = new StringBuilder();

            // Only a daysFromNow of exactly 0 switches the date to the localized "Today". Every
            // other value prints the long date.
            long daysAgo = ti.daysFromNow();
            if (daysAgo == 0) {
                sb.append(context.getString(R.string.Today)).append(" ");
            } else {
                sb.append(currentDate).append(" ");
            }
            sb.append(at).append(" ");
            // No space separates the time from the am/pm string. With the Today, at and pm
            // strings, 15:05 today gives something like "Today at 03:05pm".
            sb.append(currentTime).append(amPM);

            return sb.toString();
        } else {
            // Without a context no localized words are available, so neither "Today" nor am/pm
            // appears. 15:05 would then read as the long date followed by "03:05", with nothing to
            // tell morning from afternoon.
            return currentDate + " " + currentTime;
        }
    }

}
