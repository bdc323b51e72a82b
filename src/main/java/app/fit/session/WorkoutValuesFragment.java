/*
 * Screen listing every CruxDataType whose name starts with the text in the search field, sorted by
 * name. Each row shows current workout values resolved through StdApp. Accumulating types show the
 * total and its rate over time, and other types show now, average and min/max. The menu button
 * starts, resumes or pauses the session workout depending on its state, and its icon is refreshed
 * on every session event through a listener attached in onStart and detached in onStop. The list
 * is rebuilt when the fragment resumes or the search text changes, and it is only redrawn on data
 * refreshes.
 */
package app.fit.session;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.log.PrefixLogger;
import app.util2.SafeList;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the current workout values of each data type, filtered by a name prefix.
 */
public class WorkoutValuesFragment extends StdListFragment {

    @NonNull  private static final String TAG = "StdWorkoutValuesFragment";
    @NonNull  private static final PrefixLogger LOG = new PrefixLogger(TAG);

    private EditText searchField;

    /**
     * The rows shown, in display order. Positions in bindViewHolder index into this list, so
     * getItemCount must read the same list.
     */
    @NonNull private final SafeList<CruxDataType> types = new SafeList<>();

    @NonNull
    private final StdSessionManager.SessionNotifier sessionListener = new StdSessionManager.SessionNotifier() {
        @Override
        protected void onSessionEvent(@NonNull WorkoutId workoutId, @NonNull StdSessionManager.SessionEvent event, @Nullable String details) {
            super.onSessionEvent(workoutId, event, details);
            // Any session event can change whether a workout is active, so the play/pause icon is
            // recomputed.
            updateMenuButton(true);
        }
    };

    /**
     * A true argument rebuilds the filtered, sorted list. A false argument only redraws the list
     * with its current contents. Rebuilding reads searchField, so getHeaderView must already have
     * created it.
     */
    private void refreshView(boolean refilter) {
        LOG.v("refreshView", refilter);

        if (refilter) {
            types.clear();

            String filter = searchField.getText().toString();

            for (CruxDataType value : CruxDataType.VALUES) {
                // The match is a case-sensitive prefix match on the enum name. An empty filter
                // keeps every type.
                if (filter.isEmpty() || value.name().startsWith(filter)) {
                    types.add(value);
                }
            }

            // Types are sorted by name so the order does not depend on the declaration order in
            // VALUES.
            Collections.sort(types, new Comparator<CruxDataType>() {
                @Override
                public int compare(@NonNull CruxDataType o1, @NonNull CruxDataType o2) {
                    return o1.name().compareTo(o2.name());
                }
            });
        }

        updateListState();
    }

    @Override
    protected void refreshData() {
        super.refreshData();
        // A data refresh only redraws the rows. The list of types stays the same, because the
        // filter has not changed.
        refreshView(false);
    }

    @Override
    protected void onMenuClicked() {
        StdSessionManager mgr = StdSessionManager.getInstance();

        // The result has three states: null means no workout, false means paused, and true means
        // running. Each state leads to the opposite action here.
        Boolean active = mgr.isWorkoutActive();

        if (active == null) {
            mgr.startWorkout();
        } else if (!active) {
            mgr.resumeWorkout();
        } else {
            mgr.pauseWorkout();
        }
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup viewGroup, int viewType) {
        return new ValueItemHolder(context);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, int position) {
        LOG.v("onItemPopulate", position);

        ValueItemHolder itemHolder = (ValueItemHolder) holder;

        CruxDataType dataType = types.get(position);

        itemHolder.bind(dataType);
    }

    @Override
    protected int getMenuClosedIconRes() {

        Boolean active = StdSessionManager.getInstance().isWorkoutActive();

        // The pause icon shows only for a running workout. Both no workout and a paused workout
        // show play.
        if (active != null && active) {
            return R.drawable.ic_pause_white_48px;
        } else {
            return R.drawable.ic_play_arrow_white_48px;
        }

    }

    @Override
    protected int getItemCount() {
        return types.size();
    }

    @Override
    protected int getLayoutId() {
        return super.getLayoutId();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, which picks up search text kept while the fragment
        // was away.
        refreshView(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getHostActivity();
        sessionListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();
        sessionListener.detach();
    }

    @Nullable
    @Override
    protected View getHeaderView() {
        // A new search field is created each time the header is requested. refreshView reads
        // whichever field was created last.
        searchField = new EditText(getHostActivity());
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit rebuilds the filter at once, character by character.
                refreshView(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return searchField;
    }

    @NonNull @Override
    protected String getLogTag() {
        return TAG;
    }

    private class ValueItemHolder extends StdRecyclerView.ItemHolder {

        @NonNull private final TextView line1;
        @NonNull private final TextView title1;
        @NonNull private final TextView title2;
        @NonNull private final TextView title3;
        @NonNull private final TextView value1;
        @NonNull private final TextView value2;
        @NonNull private final TextView value3;

        ValueItemHolder(@NonNull Context context) {
            // The row is inflated without a parent. Its layout params are then set by hand to full
            // width and content height.
            super(LayoutInflater.from(context).inflate(R.layout.std_workout_values_fragment_item, null), null);
            View itemView = getContentView();
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            line1 = itemView.findViewById(R.id.swvfi_line1);
            title1 = itemView.findViewById(R.id.swvfi_title1);
            title2 = itemView.findViewById(R.id.swvfi_title2);
            title3 = itemView.findViewById(R.id.swvfi_title3);
            value1 = itemView.findViewById(R.id.swvfi_value1);
            value2 = itemView.findViewById(R.id.swvfi_value2);
            value3 = itemView.findViewById(R.id.swvfi_value3);
        }

        @SuppressLint("SetTextI18n")
        void bind(@NonNull CruxDataType dataType) {
            try {
                StdFormatter.UnitFormatter formatter = StdFormatter.getFormatterFor(0);

                line1.setText(dataType.name());

                // All six fields are cleared first, because holders are reused and a
                // non-accumulating row would otherwise keep the third value from an earlier row.
                title1.setText("");
                title2.setText("");
                title3.setText("");

                value1.setText("");
                value2.setText("");
                value3.setText("");

                // Accumulating types fill two columns, the workout total and that total over time.
                // Other types fill three: the instant value, the workout average and min/max.
                if (dataType.isAccum()) {

                    title1.setText("Accum");
                    value1.setText(StdApp.resolveDefn(CruxDefn.overWorkout(dataType, CruxAvgType.ACCUM)).format(formatter));

                    title2.setText("dy/dt");
                    value2.setText(StdApp.resolveDefn(CruxDefn.overWorkout(dataType, CruxAvgType.ACCUM_OVER_TIME)).format(formatter));

                } else {

                    title1.setText("Now");
                    value1.setText(StdApp.resolveDefn(CruxDefn.instant(dataType)).format(formatter));

                    title2.setText("Avg");
                    value2.setText(StdApp.resolveDefn(CruxDefn.overWorkout(dataType, CruxAvgType.AVG)).format(formatter));

                    title3.setText("Min/Max");
                    String min = StdApp.resolveDefn(CruxDefn.overWorkout(dataType, CruxAvgType.MIN)).format(formatter);
                    String max = StdApp.resolveDefn(CruxDefn.overWorkout(dataType, CruxAvgType.MAX)).format(formatter);
                    // Min and max are joined with a slash, for example "80/175".
                    value3.setText(min + "/" + max);

                }

            } catch (Throwable e) {
                // Any failure while resolving or formatting is logged, so one bad row does not
                // break the whole list.
                LOG.w("onItemPopulate Throwable", e);
            }
        }

    }

}
