/*
 * Shows one workout's laps as a bar chart with a tooltip, above a collapsible list laid out as a
 * header row, one row per lap and a totals footer. bindView creates the list adapter and calls
 * setLapCards, which fills the rows and builds the chart once through setupBarChart. Chart and
 * list share selectedLapIndex, the adapter position of the lap that is shown. Tapping a bar or
 * expanding a row sets that index, rebinds the list so only that row stays expanded, and points
 * the tooltip at the lap through setTooltip. setupBarChart must run before setTooltip can work,
 * because it is what assigns barChart and tooltip.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.Entry;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxWorkoutType;
import com.ralrevio.support.managers.DividerDecoration;
import com.ralrevio.support.ui.common.UIItemCollapsibleView;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.view.StdRecyclerView;

import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;
import app.fit.session.StdPeriod;
import app.log.Log2;
import app.metrics.WorkoutDetailsLineGraph;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.FontStyles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WorkoutDetailLapSummaryCard extends WorkoutDetailsCard {
    /**
     * Marker drawn over the highlighted bar, using a layout inflated from a resource.
     */
    private static class LapMarkerView extends com.github.mikephil.charting.components.MarkerView {
        public LapMarkerView(Context context) {
            super(context, R.layout.ui_edit_workout_card_line_graph_highlight_triangle);
        }

        @Override
        public void draw(Canvas canvas, float posX, float posY) {
            // Shifting left by half the marker width centres it on the highlighted x. The y of 0
            // pins it to the top of the chart whatever the bar height.
            com.github.mikephil.charting.utils.MPPointF offset = new com.github.mikephil.charting.utils.MPPointF(-((float) getWidth()) / 2.0f, 0.0f);
            int saveId = canvas.save();
            // translate to the correct position and draw
            canvas.translate(posX + offset.x, 0.0f);
            // This is the View draw on the already translated canvas. restoreToCount then undoes
            // the translate, so later chart drawing is not shifted.
            draw(canvas);
            canvas.restoreToCount(saveId);

        }
    }

    /**
     * Left Y axis renderer that draws its labels left-aligned from the left edge of the content
     * area, so they sit inside the plot.
     */
    public static class LeftYAxisRenderer extends com.github.mikephil.charting.renderer.YAxisRenderer {

        public LeftYAxisRenderer(@NonNull com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler, @NonNull com.github.mikephil.charting.components.YAxis yAxis,
                @NonNull com.github.mikephil.charting.utils.Transformer trans) {
            super(viewPortHandler, yAxis, trans);
            // Limit line text is left-aligned too, so it matches the axis labels.
            if (mLimitLinePaint != null) mLimitLinePaint.setTextAlign(Paint.Align.LEFT);
        }

        @Override
        public void renderAxisLabels(Canvas canvas) {
            // Nothing is drawn unless the axis exists and both checks pass, or when the label paint
            // or the view port handler is missing.
            if (mYAxis == null || !mYAxis.isEnabled() || !mYAxis.isDrawLabelsEnabled()) {
                return;
            }
            if (mAxisLabelPaint == null || mViewPortHandler == null) return;

            // The axis entries are mapped into pixel positions by the chart transformer before
            // drawing.
            float[] positions = getTransformedPositions();

            mAxisLabelPaint.setTypeface(mYAxis.getTypeface());
            mAxisLabelPaint.setTextSize(mYAxis.getTextSize());
            mAxisLabelPaint.setColor(mYAxis.getTextColor());
            // Alignment is set again on every render because the label paint is shared with the
            // base renderer.
            mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
            // The x anchor is contentLeft, so labels begin at the plot edge. The axis X offset
            // minus 10 is passed as drawYLabels' offset argument.
            drawYLabels(canvas, mViewPortHandler.contentLeft(), positions, (mYAxis.getXOffset() - 10));
        }
    }

    @NonNull
    private static final String TAG = "UIWorkoutDetailsCardLapSummary";

    /**
     * Row kinds for the adapter, kept in ListItem.viewType and returned by getItemViewType.
     * onCreateViewHolder picks the layout from them.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_FOOTER = 1;
    private static final int VIEW_TYPE_LAP = 2;

    /**
     * Row holding one lap period. Its lap number is not stored here; the adapter position supplies
     * it at bind time.
     */
    protected static class LapItem extends ListItem {
        @NonNull
        public final StdPeriod lap;

        public LapItem(@NonNull StdPeriod lap) {
            super(VIEW_TYPE_LAP);
            this.lap = lap;
        }
    }

    /**
     * Totals row. totalPace is null when there is neither normalized power nor a total distance,
     * and then its column is hidden.
     */
    protected static class FooterItem extends ListItem {
        @NonNull
        public final String totalTime;
        @NonNull
        public final String totalDistance;

        @Nullable
        public final String totalPace;

        public FooterItem(@NonNull String totalTime, @NonNull String totalDistance,
                @Nullable String totalPace) {
            super(VIEW_TYPE_FOOTER);
            this.totalTime = totalTime;
            this.totalDistance = totalDistance;
            this.totalPace = totalPace;
        }

    }

    /**
     * Base row type; its only state is the view type that onBindViewHolder switches on before
     * casting to the subclass.
     */
    protected static class ListItem {
        public final int viewType;

        ListItem(int viewType) {
            this.viewType = viewType;
        }
    }

    /**
     * Column titles row. headerUnit holds the title of the distance-or-calories column, and
     * headerExtra holds the title of the optional fourth column.
     */
    protected static class HeaderItem extends ListItem {
        @NonNull
        public final String headerTitle;
        @NonNull
        public final String headerUnit;
        @Nullable
        public final String headerExtra;

        public HeaderItem(@NonNull String headerTitle, @NonNull String headerUnit,
                @Nullable String headerExtra) {
            super(VIEW_TYPE_HEADER);
            this.headerTitle = headerTitle;
            this.headerUnit = headerUnit;
            this.headerExtra = headerExtra;
        }
    }

    /**
     * Holder for one lap row, with a summary line and a two-column detail area. It is an inner
     * class so it can read the card's workoutType and session. The views are annotated nullable,
     * but bindLap uses them directly, so the lap layout must contain every id looked up here.
     */
    public class LapViewHolder extends StdRecyclerView.ItemHolder {

        @Nullable
        private TextView column1;

        @Nullable
        private TextView column2;

        @Nullable
        private TextView column3;

        @Nullable
        private TextView column4;

        @Nullable
        private TextView detailColumn1;

        @Nullable
        private TextView detailColumn2;

        @Nullable
        private Guideline detailGuideline1;

        @Nullable
        private Guideline detailGuideline2;

        public LapViewHolder(@NonNull View itemView) {
            super(itemView, null);

            column1 = itemView.findViewById(R.id.wd_lsc_item_column1);
            column2 = itemView.findViewById(R.id.wd_lsc_item_column2);
            column3 = itemView.findViewById(R.id.wd_lsc_item_column3);
            column4 = itemView.findViewById(R.id.wd_lsc_item_column4);

            detailColumn1 = itemView.findViewById(R.id.wd_lsc_item_detail_column1);
            detailColumn2 = itemView.findViewById(R.id.wd_lsc_item_detail_column2);

            detailGuideline1 = itemView.findViewById(R.id.wd_lsc_item_detail_guideline1);
            detailGuideline2 = itemView.findViewById(R.id.wd_lsc_item_detail_guideline2);

        }

        /**
         * Builds the label-to-value pairs for the expanded lap details. The LinkedHashMap keeps
         * insertion order, so rows appear as ascent and descent, heart rate, power, speed or pace,
         * then cadence. Keys are localized labels, so two equal labels would leave only the later
         * value. If there is no context, an empty map is returned, which leaves both detail
         * columns empty.
         */
        @NonNull
        private Map<String, String> buildDetailMap(@NonNull StdPeriod lap) {
            StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(workoutType);
            Map<String, String> map = new LinkedHashMap<>();

            Context context2 = getContext();
            if (context2 == null) {
                Log2.error(TAG, "buildDetailColumn1 context null");
                return map;
            }

            // Ascent and descent rows are added only for outdoor workout types. A missing
            // accumulated value is shown as 0.
            if (CruxWorkoutType.isOutdoor(workoutType)) {
                String unit2 = formatter.getUnitsString(CruxDataType.ASCENT, false);
                double ascent = lap.getValue(CruxDataType.ASCENT, CruxAvgType.ACCUM, 0.0);
                String f_valAscent = formatter.formatValueWithUnitsString(CruxDataType.ASCENT, ascent, "[v] " + unit2);
                map.put(context2.getString(R.string.history_lap_ascent), f_valAscent);

                double descent = lap.getValue(CruxDataType.DESCENT, CruxAvgType.ACCUM, 0.0);
                String f_valDescent = formatter.formatValueWithUnitsString(CruxDataType.ASCENT, descent, "[v] " + unit2);
                map.put(context2.getString(R.string.Descent), f_valDescent);
            }

            // A block is added only when the lap has that data type at all. A null from the
            // single-argument getValue means the type is absent, not zero.
            if (lap.getValue(CruxDataType.HEARTRATE) != null) {
                double avgHr = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0.0);
                double maxHr = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.MAX, 0.0);
                String unit = formatter.getUnitsString(CruxDataType.HEARTRATE, false);
                String f_valAvgHr = formatter.formatValueWithUnitsString(CruxDataType.HEARTRATE, avgHr, "[v] " + unit);
                String f_valMaxHr = formatter.formatValueWithUnitsString(CruxDataType.HEARTRATE, maxHr, "[v] " + unit);
                map.put(context2.getString(R.string.bdefn_hr_avg_alt), f_valAvgHr);
                map.put(context2.getString(R.string.bdefn_hr_max_alt), f_valMaxHr);
            }

            if (lap.getValue(CruxDataType.POWER) != null) {
                double avgPow = lap.getValue(CruxDataType.POWER, CruxAvgType.AVG, 0.0);
                double maxPow = lap.getValue(CruxDataType.POWER, CruxAvgType.MAX, 0.0);
                String unit = formatter.getUnitsString(CruxDataType.POWER, false);
                String f_valAvgPow = formatter.formatValueWithUnitsString(CruxDataType.POWER, avgPow, "[v] " + unit);
                String f_valMaxPow = formatter.formatValueWithUnitsString(CruxDataType.POWER, maxPow, "[v] " + unit);
                map.put(context2.getString(R.string.bdefn_name_pwr_lap_avg_alt), f_valAvgPow);
                map.put(context2.getString(R.string.bdefn_name_pwr_lap_max_alt), f_valMaxPow);
            }

            // A lap with either speed type gets exactly one speed-or-pace pair. Speed wins only
            // when bike speed exists and workoutType is not 1; otherwise pace is shown.
            if (lap.getValue(CruxDataType.SPEED_BIKE) != null || lap.getValue(CruxDataType.SPEED_RUN) != null) {
                boolean isMetric = StdCfgManager.getInstance().isMetricSpeedDistance();
                if (lap.getValue(CruxDataType.SPEED_BIKE) != null && workoutType != 1) {
                    double avgSpeed = lap.getValue(CruxDataType.SPEED_BIKE, CruxAvgType.AVG, 0.0);
                    double maxSpeed = lap.getValue(CruxDataType.SPEED_BIKE, CruxAvgType.MAX, 0.0);

                    String f_valAvgSpeed;
                    String f_valMaxSpeed;
                    StdFormatter instance = StdFormatter.getInstance();
                    String unit = formatter.getUnitsString(CruxDataType.SPEED, false);

                    // The metric setting only changes the second argument to formatSpeedWithUnits;
                    // the template still uses the SPEED unit string from the formatter.
                    if (isMetric) {
                        f_valAvgSpeed = instance.formatSpeedWithUnits(avgSpeed, 13, "[v] " + unit);
                        f_valMaxSpeed = instance.formatSpeedWithUnits(maxSpeed, 13, "[v] " + unit);
                    } else {
                        f_valAvgSpeed = instance.formatSpeedWithUnits(avgSpeed, 14, "[v] " + unit);
                        f_valMaxSpeed = instance.formatSpeedWithUnits(maxSpeed, 14, "[v] " + unit);
                    }

                    map.put(context2.getString(R.string.bdefn_name_spd_lap_avg_alt),
                            f_valAvgSpeed);
                    map.put(context2.getString(R.string.bdefn_name_spd_lap_max_alt),
                            f_valMaxSpeed);
                } else {
                    String f_valAvgPace, f_valMaxPace;
                    // Average pace comes from distance accumulated over time, but maximum pace
                    // comes from the SPEED maximum. Both pass through the SPEED formatter with a
                    // per-km or per-mile suffix.
                    double avgPace = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0);
                    double maxPace = lap.getValue(CruxDataType.SPEED, CruxAvgType.MAX, 0.0);

                    if ((isMetric)) {
                        f_valAvgPace = formatter.formatValueWithUnitsString(CruxDataType.SPEED, avgPace,
                                "[v]/" + context2.getString(R.string.km));
                        f_valMaxPace = formatter.formatValueWithUnitsString(CruxDataType.SPEED, maxPace,
                                "[v] /" + context2.getString(R.string.km));
                    } else {
                        f_valAvgPace = formatter.formatValueWithUnitsString(CruxDataType.SPEED, avgPace,
                                "[v]/" + context2.getString(R.string.mi));
                        f_valMaxPace = formatter.formatValueWithUnitsString(CruxDataType.SPEED, maxPace,
                                "[v] /" + context2.getString(R.string.mi));
                    }
                    map.put(context2.getString(R.string.bdefn_name_pace_lap_avg), f_valAvgPace);
                    map.put(context2.getString(R.string.bdefn_name_pace_lap_max), f_valMaxPace);
                }
            }

            if (lap.getValue(CruxDataType.CADENCE_BIKE) != null ||
                    lap.getValue(CruxDataType.CADENCE_RUN) != null) {
                // Bike cadence takes priority when a lap has both cadence types, so only one
                // cadence pair is added.
                CruxDataType type = lap.getValue(CruxDataType.CADENCE_BIKE) != null
                        ? CruxDataType.CADENCE_BIKE : CruxDataType.CADENCE_RUN;

                double avgRpm = lap.getValue(type, CruxAvgType.AVG, 0.0);
                double maxRpm = lap.getValue(type, CruxAvgType.MAX, 0.0);
                String unit = formatter.getUnitsString(type, false);
                String f_valAvgRpm = formatter.formatValueWithUnitsString(type, avgRpm, "[v] " + unit);
                String f_valMaxRpm = formatter.formatValueWithUnitsString(type, maxRpm, "[v] " + unit);
                map.put(context2.getString(R.string.bdefn_name_cadence_lap_avg_alt), f_valAvgRpm);
                map.put(context2.getString(R.string.bdefn_name_cadence_lap_max_alt), f_valMaxRpm);
            }

            return map;
        }

        /**
         * Fills one lap row. lapNumber is the adapter position, which already counts from 1
         * because the header takes position 0; the third lap sits at position 3 and shows 3.
         * Returns with nothing changed if the context is gone.
         */
        public void bindLap(@NonNull StdPeriod lap, int lapNumber) {
            Context context2 = getContext();
            if (context2 == null) {
                Log2.error(TAG, "populateView context null");
                return;
            }

            StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(workoutType);
            column1.setText(String.valueOf(lapNumber));
            column2.setText(formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, lap.getDurationTotalMs(), "[v]"));

            // Column three shows distance only for outdoor types with a positive lap distance.
            // Otherwise it falls back to lap calories, which keeps it in step with the header
            // title chosen in setLapCards.
            double valCol3 = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
            if (CruxWorkoutType.isOutdoor(workoutType) && valCol3 > 0) {
                column3.setText(formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, valCol3, "[v]"));
            } else {
                valCol3 = lap.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0.0);
                column3.setText(formatter.formatValueWithUnitsString(CruxDataType.CALORIES, valCol3, "[v]"));
            }

            // Column four follows the same order as the header: normalized power if the lap has
            // it, then pace if the whole session covered distance. The pace test uses the session
            // total, not this lap, so a zero-distance lap in a distance session still shows a pace
            // value.
            if (lap.getValue(CruxDataType.POWER_BIKE_NP) != null) {
                double valCol4 = lap.getValue(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, 0.0);
                String unit = formatter.getUnitsString(CruxDataType.POWER_BIKE_NP, false);
                String f_valCol4 = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_NP, valCol4, "[v] " + unit);

                column4.setVisibility(View.VISIBLE);
                column4.setText(f_valCol4);
                // Both visible branches put the detail guidelines at 25% and 70% of the width. The
                // hidden branch uses 32.5% and 62.5%, so the detail columns move when column four
                // is gone.
                detailGuideline1.setGuidelinePercent(0.25f);
                detailGuideline2.setGuidelinePercent(0.70f);
            } else if (getSession().getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0) > 0) {
                double valCol4 = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0);
                String f_valCol4 = formatter.formatValueWithUnitsString(CruxDataType.SPEED, valCol4,"[v]");

                if (StdCfgManager.getInstance().isMetricSpeedDistance()) {
                    f_valCol4 += "/" + context2.getString(R.string.km);
                } else {
                    f_valCol4 += "/" + context2.getString(R.string.mi);
                }

                column4.setVisibility(View.VISIBLE);
                column4.setText(f_valCol4);
                detailGuideline1.setGuidelinePercent(0.25f);
                detailGuideline2.setGuidelinePercent(0.70f);
            } else {
                column4.setVisibility(View.GONE);
                detailGuideline1.setGuidelinePercent(0.325f);
                detailGuideline2.setGuidelinePercent(0.625f);
            }

            // Keys and values go into two parallel multi-line strings so each label lines up with
            // its value across the two text views. For example, {A: x, B: y} gives "A\nB\n" and
            // "x\ny\n", each with a trailing newline.
            Map<String, String> map = buildDetailMap(lap);
            StringBuilder builder1 = new StringBuilder();
            StringBuilder builder2 = new StringBuilder();

            for (String key : map.keySet()) {
                String val = map.get(key);
                builder1.append(key).append("\n");
                builder2.append(val).append("\n");
            }

            detailColumn1.setText(builder1.toString());
            detailColumn2.setText(builder2.toString());
        }
    }


    /**
     * Holder for the single header row. Its views are looked up once here and reused on every
     * rebind.
     */
    public class HeaderViewHolder extends StdRecyclerView.ItemHolder {

        @Nullable
        private TextView headerColumn1;

        @Nullable
        private TextView headerColumn2;

        @Nullable
        private TextView headerColumn3;

        @Nullable
        private TextView headerColumn4;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView, null);

            headerColumn1 = itemView.findViewById(R.id.wd_lsc_item_header_column1);
            headerColumn2 = itemView.findViewById(R.id.wd_lsc_item_header_column2);
            headerColumn3 = itemView.findViewById(R.id.wd_lsc_item_header_column3);
            headerColumn4 = itemView.findViewById(R.id.wd_lsc_item_header_column4);
        }

        /**
         * Column one always shows the localized lap label in upper case; the other titles come
         * from the HeaderItem built in setLapCards.
         */
        public void bindHeader(@NonNull String headerTitle, @NonNull String headerUnit,
                @Nullable String headerExtra) {
            Context context2 = getContext();
            if (context2 == null) {
                Log2.error(TAG, "populateView context null");
                return;
            }

            headerColumn1.setText(context2.getString(R.string.history_lap_lap).toUpperCase());
            headerColumn2.setText(headerTitle);
            headerColumn3.setText(headerUnit);

            // A null extra title hides column four with GONE, so it takes no space, matching lap
            // rows that have no fourth value.
            if (headerExtra != null) {
                headerColumn4.setVisibility(View.VISIBLE);
                headerColumn4.setText(headerExtra);
            } else {
                headerColumn4.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Holder for the totals row, laid out in the same four columns as the header.
     */
    public class FooterViewHolder extends StdRecyclerView.ItemHolder {

        @Nullable
        private TextView footerColumn1;

        @Nullable
        private TextView footerColumn2;

        @Nullable
        private TextView footerColumn3;

        @Nullable
        private TextView footerColumn4;

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView, null);
            footerColumn1 = itemView.findViewById(R.id.wd_lsc_item_footer_column1);
            footerColumn2 = itemView.findViewById(R.id.wd_lsc_item_footer_column2);
            footerColumn3 = itemView.findViewById(R.id.wd_lsc_item_footer_column3);
            footerColumn4 = itemView.findViewById(R.id.wd_lsc_item_footer_column4);
        }
        /**
         * Column one is the upper-cased localized total label. A null pace hides column four, the
         * same rule the header uses.
         */
        public void bindFooter(@NonNull String totalTime, @NonNull String totalDistance,
                @Nullable String totalPace) {
            Context context2 = getContext();
            if (context2 == null) {
                Log2.error(TAG, "populateView context null");
                return;
            }

            footerColumn1.setText(context2.getString(R.string.Total).toUpperCase());
            footerColumn2.setText(totalTime);
            footerColumn3.setText(totalDistance);

           if (totalPace != null) {
                footerColumn4.setVisibility(View.VISIBLE);
                footerColumn4.setText(totalPace);
            } else {
                footerColumn4.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Adapter over a mutable list of header, lap and footer items. setLapCards fills the list in
     * order [header, lap 1 … lap N, footer].
     */
    public class LapAdapter extends RecyclerView.Adapter<StdRecyclerView.ItemHolder> {
        @NonNull
        private List<ListItem> items;

        public LapAdapter(@NonNull List<ListItem> items) {
            this.items = items;
        }

        /**
         * Neither add nor insert notifies the RecyclerView; the caller must issue a notify after
         * changing the list.
         */
        public void addItem(@NonNull ListItem item) {
            items.add(item);
        }

        @Nullable
        public ListItem getItem(int position) {
            // List.get throws for an out-of-range position instead of returning null.
            return items.get(position);
        }

        public void insertItem(@NonNull ListItem item, int position) {
            items.add(position, item);
        }

        /**
         * Dispatches on the row type and casts both item and holder. The casts hold only while
         * onCreateViewHolder builds the matching holder for each type.
         */
        @Override
        public void onBindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
            ListItem listItem = getItem(position);
            switch(listItem.viewType) {
                case VIEW_TYPE_HEADER: {
                    HeaderItem headerItem = (HeaderItem) listItem;
                    HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                    headerHolder.bindHeader(headerItem.headerTitle, headerItem.headerUnit,
                            headerItem.headerExtra);
                    break;
                }

                case VIEW_TYPE_LAP: {
                    LapItem lapItem = (LapItem) listItem;
                    StdPeriod lap = lapItem.lap;
                    LapViewHolder lapViewHolder = (LapViewHolder) holder;
                    // The adapter position is passed as the lap number, relying on the header
                    // sitting at position 0.
                    lapViewHolder.bindLap(lap, position);

                    UIItemCollapsibleView collapsibleView = (UIItemCollapsibleView)holder.itemView;
                    // The listener is replaced on every bind because holders are recycled. It
                    // captures this row's position and lap, so a stale listener would select the
                    // wrong lap.
                    collapsibleView.setUIItemCollapsibleViewListener(new UIItemCollapsibleView.UIItemCollapsibleViewListener() {
                        @Override
                        public void onExpanded(@NonNull UIItemCollapsibleView uiItemCollapsibleView) {
                            // Reacts only when a different row is expanded. Expanding the row that
                            // is already selected does nothing, which stops a loop when a bind
                            // calls expand below.
                            if (lapAdapter != null &&
                                    (selectedLapIndex == null || selectedLapIndex != position)) {

                                // With a previous selection, a full rebind lets the sync block
                                // below collapse the old row. On the very first selection there is
                                // nothing to collapse.
                                if (selectedLapIndex != null) {
                                    lapAdapter.notifyDataSetChanged();
                                }
                                selectedLapIndex = position;
                                // The chart uses 0-based lap indexes while rows are offset by the
                                // header. Position 3 highlights bar 2 and the tooltip reads "Lap
                                // 3".
                                setTooltip(position - 1, lap);
                            }
                        }
                    });

                    // Brings the row's state in line with selectedLapIndex on each bind: any other
                    // expanded row collapses and the selected one expands. While nothing is
                    // selected, rows keep whatever state they have.
                    if (selectedLapIndex != null) {
                        if (selectedLapIndex != position && collapsibleView.isExpanded()) {
                            collapsibleView.collapse();
                        } else if (selectedLapIndex == position && !collapsibleView.isExpanded()) {
                            collapsibleView.expand();
                        }
                    }

                    break;
                }

                case VIEW_TYPE_FOOTER: {
                    FooterItem footerItem = (FooterItem) listItem;
                    FooterViewHolder footerViewHolder = (FooterViewHolder)holder;
                    footerViewHolder.bindFooter(footerItem.totalTime, footerItem.totalDistance,
                            footerItem.totalPace);
                    break;
                }

            }

        }

        /**
         * Inflates the layout that matches the view type with the parent's context, without
         * attaching, as RecyclerView requires.
         */
        @NonNull
        @Override
        public StdRecyclerView.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflator = LayoutInflater.from(parent.getContext());
            View v;
            switch(viewType) {
                case VIEW_TYPE_HEADER:
                    v = inflator.inflate(R.layout.ui_workout_detail_card_lap_summary_item_header,
                            parent, false);
                    return new HeaderViewHolder(v);

                case VIEW_TYPE_FOOTER:
                    v = inflator.inflate(R.layout.ui_workout_detail_card_lap_summary_item_footer,
                            parent, false);
                    return new FooterViewHolder(v);

                case VIEW_TYPE_LAP:
                    v = inflator.inflate(R.layout.ui_workout_detail_card_lap_summary_item,
                            parent, false);
                    return new LapViewHolder(v);
            }

            // An unknown view type is reported and gets a plain empty view instead of a crash.
            Log2.reportAssertion();
            return new StdRecyclerView.ItemHolder(new View(parent.getContext()), null);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the type stored on the item. A null entry is reported and treated as type 0, the
         * header type.
         */
        @Override
        public int getItemViewType(int position) {
            ListItem listItem = items.get(position);
            if (listItem == null) {
                Log2.reportAssertion();
                return 0;
            }

            return listItem.viewType;
        }
    }

    /**
     * True once the bar chart has been set up.
     */
    private boolean chartInitialized = false;

    /**
     * Supplies the title and icon resources for the card header in bindView.
     */
    @NonNull
    private final HistoryCardType cardData;

    /**
     * Set in setLapCards from the session and read by the holders, the tooltip and the axis
     * formatter. Until then it keeps its default of 0.
     */
    private int workoutType;

    /**
     * Assigned in setupBarChart; until the chart is built, setTooltip and the chart listener log
     * and return early.
     */
    @Nullable
    private UIWorkoutDetailCardLapSummaryGraphTooltip tooltip;

    @Nullable
    private BarChart barChart;

    /**
     * Created fresh in each bindView before setLapCards, which adds rows to it without a null
     * check.
     */
    @Nullable
    private LapAdapter lapAdapter;

    /**
     * Adapter position of the selected lap, so lap index plus one. Null means no lap is selected,
     * and then rows keep their own expanded state.
     */
    @Nullable
    private Integer selectedLapIndex;

    /**
     * Set in bindView: true when the session workout type counts as a run or as a swim.
     */
    protected boolean isRunOrSwim;

    public WorkoutDetailLapSummaryCard(@NonNull CardHost host, @NonNull HistoryCardType cardData) {
        super(host, cardData);
        this.cardData = cardData;
    }


    /**
     * Turns a bar tap into a lap selection. The entry x value is the 0-based lap index into
     * getSessions().
     */
    @NonNull
    private final com.github.mikephil.charting.listener.OnChartValueSelectedListener valueSelectedListener = new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {

        @Override
        public void onValueSelected(Entry entry, com.github.mikephil.charting.highlight.Highlight highlight) {
            if (entry == null) {
                Log2.error(TAG, "onValueSelected no entry");
                return;
            }

            if (barChart == null) {
                Log2.error(TAG, "onValueSelected no chart");
                return;
            }

            if (tooltip == null) {
                Log2.error(TAG, "onValueSelected no tooltip");
                return;
            }

            float index = entry.getX();
            // Reads the lap by the entry x truncated to int, so the chart entries must be numbered
            // in the same order as getSessions().
            StdPeriod lap = getSessions().get((int) index);
            setTooltip(index, lap);

            // select the matching lap row (row 0 is the header)
            selectedLapIndex = ((int) index) + 1;
            // The full rebind expands the newly selected row and collapses the others through the
            // sync block in onBindViewHolder.
            lapAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected() {

        }
    };

    /**
     * Highlights bar index in the last data set and fills the tooltip with the lap label and up to
     * three value and unit pairs. index is the 0-based lap index. Any missing context, chart,
     * tooltip, session or bar data makes it log and return, and a missing bar data set leaves the
     * tooltip visible but unchanged.
     */
    private void setTooltip(float index, @NonNull StdPeriod lap) {
        Context context2 = getContext();
        if (context2 == null) {
            Log2.error(TAG, "setTooltip no context");
            return;
        }

        if (barChart == null) {
            Log2.error(TAG, "setTooltip no mBarChart");
            return;
        }

        if (tooltip == null) {
            Log2.error(TAG, "setTooltip no tooltip");
            return;
        }

        StdPeriod stdPeriod = getSession();
        if (stdPeriod == null) {
            Log2.error(TAG, "setTooltip stdPeriod is null");
            return;
        }

        tooltip.setVisibility(View.VISIBLE);
        com.github.mikephil.charting.data.ChartData barData = barChart.getBarData();
        if (barData == null || barData.getDataSetCount() == 0) {
            Log2.error(TAG, "setTooltip no bar data");
            return;
        }

        // The highlight goes on the last data set at y 0, so only x matters. If the chart rejects
        // the index, getHighlighted stays null and the tooltip text is not updated.
        barChart.highlightValue(new com.github.mikephil.charting.highlight.Highlight(index, 0.0f, barData.getDataSetCount() - 1));
        if (barChart.getHighlighted() == null) {
            Log2.error(TAG, "setTooltip highlight value null");
            return;
        }

        StdFormatter.getInstance();
        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(workoutType);
        boolean isMetric = StdCfgManager.getInstance().isMetricSpeedDistance();


        // Keys are formatted values and values are unit labels, kept in insertion order. Because
        // the value itself is the key, two entries that format the same would merge into one.
        Map<String, String> toolTipMap = new LinkedHashMap<>();

        // The speed or pace line depends on the whole session having distance. A lap with speed
        // data in a session with no distance shows no speed.
        double totalMeters = stdPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);

        if ((lap.getValue(CruxDataType.SPEED_BIKE) != null
                || lap.getValue(CruxDataType.SPEED_RUN) != null) && totalMeters > 0) {

            // Same choice as the detail rows: speed when bike speed exists and workoutType is not
            // 1, otherwise pace. Both read distance accumulated over time.
            if (lap.getValue(CruxDataType.SPEED_BIKE) != null
                    && workoutType != 1) {
                double avgSpeed = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0);
                toolTipMap.put(formatter.formatValueWithUnitsString(CruxDataType.SPEED, avgSpeed, "[v]"),
                        formatter.getUnitsString(CruxDataType.SPEED, false));
            } else {
                double avgPace = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0);
                String units;
                if (StdCfgManager.getInstance().isMetricSpeedDistance()) {
                    units = "/" + context2.getString(R.string.km);
                } else {
                    units = "/" + context2.getString(R.string.mi);
                }
                // The -PACE suffix keeps the pace key apart from other values that format the
                // same. It is removed before display.
                toolTipMap.put(formatter.formatValueWithUnitsString(CruxDataType.SPEED, avgPace,"[v]") + "-PACE", units);
            }


        }

        // the key suffix keeps the entry distinct in the map; it is stripped again below
        toolTipMap.put(formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, lap.getDurationTotalMs(), "[v]") + "-DURATION", "");

        if (lap.getValue(CruxDataType.HEARTRATE) != null) {
            double avgHr = lap.getValue(CruxDataType.HEARTRATE, CruxAvgType.AVG, 0.0);
            toolTipMap.put(formatter.formatValueWithUnitsString(CruxDataType.HEARTRATE, avgHr,"[v]"),
                    formatter.getUnitsString(CruxDataType.HEARTRATE, false));
        }

        // Distance and calories are listed only when positive. A zero-distance lap moves later
        // entries up into the three visible slots.
        double meters = lap.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0f);
        if (meters > 0) {
            if (isMetric) {
                toolTipMap.put(formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, meters,"[v]"),
                        context2.getString(R.string.km));
            } else {
                toolTipMap.put(formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, meters,"[v]"),
                        context2.getString(R.string.mi));
            }
        }

        double calories = lap.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0.0f);
        if (calories > 0) {
            toolTipMap.put(formatter.formatValueWithUnitsString(CruxDataType.CALORIES, calories,"[v]"),
                    context2.getString(R.string.unit_kcal).toLowerCase());
        }

        // The label shows index + 1 because laps count from 1, so index 0.0 gives "Lap 1".
        String label1 = context2.getString(R.string.history_lap_lap) + " " + (int) (index + 1);

        String label2 = null;
        String label3 = null;
        String label4 = null;
        String label5 = null;
        String label6 = null;
        String label7 = null;

        // Only the first three map entries reach the tooltip, in insertion order. With speed,
        // duration, heart rate and distance all present, distance and any calories are dropped;
        // without speed or heart rate they take the freed slots.
        List<String> temp = new ArrayList<>(toolTipMap.keySet());
        int length = toolTipMap.keySet().size();
        for (int ii = 0; ii < length; ii++) {
            String key;
            switch(ii) {
                case 0:
                    key = temp.get(ii);
                    // Both suffixes are stripped from every key, so the displayed text never shows
                    // the helper tags.
                    label2 = key.replace("-PACE", "").replace("-DURATION", "");
                    label3 = toolTipMap.get(key);
                    break;

                case 1:
                    key = temp.get(ii);
                    label4 = key.replace("-PACE", "").replace("-DURATION", "");
                    label5 = toolTipMap.get(key);
                    break;

                case 2:
                    key = temp.get(ii);
                    label6 = key.replace("-PACE", "").replace("-DURATION", "");
                    label7 = toolTipMap.get(key);
                    break;

                default:
                    break;
            }
        }

        tooltip.setLapValues(label1, label2, label3, label4, label5, label6, label7);
    }

    /**
     * Fills the adapter and, the first time only, builds the chart. Laps are added first, then the
     * header goes in at position 0 and the footer is appended, giving [header, laps…, footer].
     * workoutType is set here, so the row holders depend on this running before any bind. An empty
     * lap list or a missing session leaves the list empty.
     */
    private void setLapCards(@NonNull View view) {
        Context context2 = getContext();
        if (context2 == null) {
            Log2.error(TAG, "setLapCards no context");
            return;
        }

        // getSessions() returns the lap periods, while getSession() below is the whole-workout
        // period whose totals fill the header and footer.
        List<StdPeriod> laps = getSessions();
        if (laps.isEmpty()) {
            Log2.error(TAG, "setLapCards lap's are empty");
            return;
        }

        StdPeriod stdPeriod = getSession();
        if (stdPeriod == null) {
            Log2.error(TAG, "setLapCards stdPeriod is null");
            return;
        }

        workoutType = stdPeriod.getCruxWorkoutType();
        StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(workoutType);
        boolean isMetric = StdCfgManager.getInstance().isMetricSpeedDistance();
        boolean isOutdoor = CruxWorkoutType.isOutdoor(workoutType);

        // The footer time is the sum of lap durations, not the session duration. Three laps of
        // 300000 ms give a footer of 900000 ms formatted as a duration.
        double totalTime = 0.0;
        for (StdPeriod lap : laps) {
            totalTime += lap.getDurationTotalMs();
            lapAdapter.addItem(new LapItem(lap));
        }

        String footerTime = formatter.formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, totalTime,"[v]");
        String headerTime = context2.getString(R.string.workout_details_title_time)
                .toUpperCase();
        String col3Footer = null;
        String col3Header = null;
        double totalMeters = 0.0;

        // totalMeters stays 0 for indoor types even if the session records distance. That zero
        // also switches off the pace column and distance mode in the chart.
        if (isOutdoor) {
            totalMeters = stdPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM, 0.0);
            if (totalMeters > 0.0) {
                // show distance
                col3Header = isMetric ? context2.getString(R.string.kilometers).toUpperCase()
                        : context2.getString(R.string.miles).toUpperCase();
                col3Footer = formatter.formatValueWithUnitsString(CruxDataType.DISTANCE, totalMeters,"[v]");
            }
        }

        if (col3Footer == null) { // NOT an else, totalMeters maybe 0!
            // show calories
            double calories = stdPeriod.getValue(CruxDataType.CALORIES, CruxAvgType.ACCUM, 0.0);
            col3Header = context2.getString(R.string.calories_upper).toUpperCase();
            col3Footer = formatter.formatValueWithUnitsString(CruxDataType.CALORIES, calories, "[v]");
        }


        String col4Header = null;
        String col4Footer = null;

        // Column four mirrors bindLap: normalized power first, then pace when there is total
        // distance, else both strings stay null so header and footer hide the column.
        if (stdPeriod.getValue(CruxDataType.POWER_BIKE_NP) != null) {
            col4Header = context2.getString(R.string.bdefn_pwr_normalized).toUpperCase();
            col4Footer = formatter.getUnitsString(CruxDataType.POWER_BIKE_NP, false);
            double normalizedPower = stdPeriod.getValue(CruxDataType.POWER_BIKE_NP, CruxAvgType.LAST, 0.0);
            col4Footer = formatter.formatValueWithUnitsString(CruxDataType.POWER_BIKE_NP, normalizedPower, "[v] " + col4Footer);

        } else if (totalMeters > 0) {
            col4Header = context2.getString(R.string.history_card_title_pace_graph).toUpperCase();

            double totalAvgSpeed = stdPeriod.getValue(CruxDataType.DISTANCE, CruxAvgType.ACCUM_OVER_TIME, 0.0);
            col4Footer = formatter.formatValueWithUnitsString(CruxDataType.SPEED, totalAvgSpeed, "[v]");

            if (isMetric) {
                col4Footer += "/" + context2.getString(R.string.km);
            } else  {
                col4Footer += "/" + context2.getString(R.string.mi);
            }
        }


        // The header is inserted after the laps so it ends up at position 0, the offset that the
        // lap numbering and selectedLapIndex both rely on.
        lapAdapter.insertItem(new HeaderItem(headerTime, col3Header, col4Header), 0);
        lapAdapter.addItem(new FooterItem(footerTime, col3Footer, col4Footer));

        if (laps.size() > 0) {
            StdPeriod firstLap = laps.get(0);
            // Selects the first lap row, position 1, so it starts expanded once the list is bound.
            selectedLapIndex = 1;

            // The chart is built only once for the card; later binds refill the list but keep the
            // existing chart and tooltip.
            if (!chartInitialized) {
                WorkoutDetailsLineGraph summaryData = getGraphData();
                if (summaryData == null) {
                    Log2.verbose(TAG, "updateSelectedLap no line graph");
                    return;
                }

                if (firstLap == null) {
                    Log2.verbose(TAG, "updateSelectedLap no laps");
                    return;
                }

                // showDistance decides both the bar data built for the laps and how left axis
                // values are formatted, speed or pace when true and duration when false.
                boolean showDistance = totalMeters > 0;
                com.github.mikephil.charting.data.BarData lapBarData =
                        summaryData.buildSpeedLineData(laps, showDistance);
                if (lapBarData == null) {
                    Log2.verbose(TAG, "updateSelectedLap no bar data");
                    return;
                }

                setupBarChart(view, laps, lapBarData, showDistance);
            }

            if (lapAdapter != null) {
                lapAdapter.notifyDataSetChanged();
            }
        } else {
            Log2.verbose(TAG, "updateSelectedLap no laps");
        }

    }

    /**
     * Configure the bar chart for displaying lap data.
     */
    private void setupBarChart(@NonNull View view, @NonNull List<StdPeriod> laps,
            @NonNull com.github.mikephil.charting.data.BarData liveGraph, boolean showDistance) {
        // Looks up the chart and tooltip views, hides the loading view and marks the chart as
        // built before it is configured.
        tooltip = view.findViewById(R.id.wd_lsc_tooltip);
        barChart = view.findViewById(R.id.wd_lsc_chart);
        view.findViewById(R.id.wd_lsc_loading).setVisibility(View.GONE);
        chartInitialized = true;

        Context context = getContext();

        int bg = ContextCompat.getColor(context, R.color.std_background);

        barChart.setPinchZoom(false); // if disabled, scaling can be done on x- and y-axis separately
        barChart.setDoubleTapToZoomEnabled(false);
        barChart.setScaleYEnabled(true);
        barChart.setDescription(null);
        barChart.setDrawBorders(false);
        barChart.setDrawGridBackground(false);
        barChart.setDrawingCacheBackgroundColor(bg);
        barChart.setNoDataText("");
        barChart.setSoundEffectsEnabled(false);
        barChart.setMinOffset(0);
        barChart.setExtraTopOffset(5.0f); // extra spacing for tooltip
        barChart.setExtraLeftOffset(0);
        barChart.setExtraRightOffset(0);
        barChart.setExtraBottomOffset(0);
        barChart.setExtraRightOffset(5); // extra spacing for tooltip

        barChart.getLegend().setEnabled(false);

        com.github.mikephil.charting.components.YAxis leftAxis = barChart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setGridColor(Color.LTGRAY);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setDrawZeroLine(false);
        // Axis labels use font resource 0 from FontStyles.
        leftAxis.setTypeface(ResourcesCompat.getFont(context, FontStyles.getFontResource(0)));

        com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler = barChart.getViewPortHandler();
        // The custom renderer is installed only when the chart has a view port handler, because
        // its constructor needs one. Otherwise the default renderer stays.
        if (viewPortHandler != null) {
            LeftYAxisRenderer rendererLeftYAxis = new LeftYAxisRenderer(viewPortHandler, leftAxis, barChart.getTransformer(com.github.mikephil.charting.components.YAxis.AxisDependency.LEFT));
            barChart.setRendererLeftYAxis(rendererLeftYAxis);
        }

        // Each axis value is formatted the same way as the bars were built: speed through
        // formatSpeedWithUnits with a unit code picked by the metric setting, SPEED formatting
        // when workoutType is 1, or a duration when there is no distance.
        leftAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                if (showDistance) {
                    if (workoutType != 1) {
                        if (StdCfgManager.getInstance().isMetricSpeedDistance()) {
                            return StdFormatter.getInstance().formatSpeedWithUnits(value, 13, "[v]");
                        } else {
                            return StdFormatter.getInstance().formatSpeedWithUnits(value, 14, "[v]");
                        }
                    } else {
                        return StdFormatter.getFormatterFor(workoutType).formatValueWithUnitsString(CruxDataType.SPEED, value, "[v]");
                    }
                } else {
                    return StdFormatter.getFormatterFor(workoutType).formatValueWithUnitsString(CruxDataType.DURATION_TOTAL, value, "[v]");
                }
            }
        });

        // The first data set sets the axis ranges. With a maximum of 10, the right axis maximum
        // becomes 12 and the left maximum 10.5. With no data set, both left bounds stay 0.
        com.github.mikephil.charting.data.DataSet set0 = (com.github.mikephil.charting.data.BarDataSet) liveGraph.getDataSetByIndex(0);
        com.github.mikephil.charting.components.YAxis rightAxis = barChart.getAxisRight();
        float leftAxisMax = 0;
        float leftAxisMin = 0;
        if (set0 != null) {
            rightAxis.setAxisMaximum(set0.getYMax() * 1.20f);

            leftAxisMin = set0.getYMin() - 5.0f;
            leftAxisMax = set0.getYMax() + 0.5f;
        }

        rightAxis.setEnabled(false);
        rightAxis.resetAxisMinimum();

        // The minimum is clamped at zero here, and further down it is set to 0 again, so bars
        // start from zero.
        leftAxis.setAxisMinimum(Math.max(leftAxisMin, 0));
        leftAxis.setAxisMaximum(leftAxisMax);

        com.github.mikephil.charting.components.XAxis xAxis = barChart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);

        xAxis.enableGridDashedLine(10, 10, 0);

        // Label count is the entry count minus two, floored at zero; four laps give two labels.
        int axisRange = liveGraph.getEntryCount() - 2;
        axisRange = axisRange < 0 ? 0 : axisRange;
        xAxis.setLabelCount(axisRange, true);

        leftAxis.setAxisMinimum(0);

        barChart.setOnChartValueSelectedListener(valueSelectedListener);
        // The marker is set before the data, so the first highlight from setTooltip below is drawn
        // with it.
        barChart.setMarker(new LapMarkerView(context));
        barChart.setData(liveGraph);

        StdPeriod lap1 = laps.get(0);
        // The tooltip opens on the smallest x value with the first lap, which assumes the first
        // entry belongs to lap 0, matching selectedLapIndex 1 set in setLapCards.
        setTooltip(liveGraph.getXMin(), lap1);

        barChart.invalidate(); // refresh
    }

    /**
     * Binds the card view. It needs a context and a session, or it logs and returns. A new adapter
     * with an empty list is created on each call, so rebinding rebuilds the rows instead of adding
     * to them.
     */
    @Override
    public void bindView(@NonNull View view, boolean force) {
        Context context = getContext();
        if (context == null) {
            Log2.error(TAG, "populateView context is null");
            return;
        }

        StdPeriod stdPeriod = getSession();
        if (stdPeriod == null) {
            Log2.error(TAG, "populateView no stdPeriod");
            return;
        }

        // True when the workout type is a run, then OR-ed with the swim check.
        isRunOrSwim = CruxWorkoutType.isRun(stdPeriod.getCruxWorkoutType());
        isRunOrSwim |= CruxWorkoutType.isSwim(stdPeriod.getCruxWorkoutType());

        UIItemHeaderIcon uiItemHeaderIcon = view.findViewById(R.id.wd_lsc_title);

        // Title and icon
        uiItemHeaderIcon.setTitleText(cardData.getTitleRes(), false);
        uiItemHeaderIcon.setIconResource(cardData.getIconRes(false));

        StdRecyclerView recyclerView = view.findViewById(R.id.wd_lsc_recycle_view);
        lapAdapter = new LapAdapter(new ArrayList<>());

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(),
                RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(lapAdapter);

        // Must run after the adapter is attached, because it fills that adapter and sets
        // workoutType, which the holders read.
        setLapCards(view);


        // Setup List Divider
        Drawable dividerDrawable = ContextCompat.getDrawable(context,
                R.drawable.uiitem_divider);

        // The divider is sized from the item count after setLapCards, so it counts the header and
        // footer as well as the laps.
        DividerDecoration listDivider = new DividerDecoration(context,
                1, dividerDrawable, lapAdapter.getItemCount(), false, false);
        listDivider.setDrawOver(true);
        // Old DividerDecoration instances are removed from the end backward so indexes stay valid,
        // keeping repeated binds from stacking dividers.
        for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
            if (recyclerView.getItemDecorationAt(i) instanceof DividerDecoration) {
                recyclerView.removeItemDecorationAt(i);
            }
        }
        recyclerView.addItemDecoration(listDivider);

        // Clears any fling listener set on the recycler view.
        recyclerView.setOnFlingListener(null);
    }

}
