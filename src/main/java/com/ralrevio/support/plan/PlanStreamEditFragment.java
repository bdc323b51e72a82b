/*
 * Shows the intervals of one plan stream and lets the user edit them, working on a plan editor
 * that the hosting activity owns. The stream is found by an index passed in the fragment arguments
 * and resolved in onCreate. On resume and after each edit, the fragment reloads the interval list
 * from the stream into `intervals` and calls updateListState, which drives getItemCount and
 * bindViewHolder. The floating menu adds an interval or deletes the stream, dragging reorders
 * intervals and tapping a row deletes it. Opening an interval and closing this screen are handed
 * to the host.
 */
package com.ralrevio.support.plan;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
import com.ralrevio.crux.plan.editor.CruxPlanStreamEditor;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.StdFloatingMenuButton;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdRecyclerView;

import app.log.PrefixLogger;
import app.util2.ListWrapper;
import app.util2.SafeList;
import com.ralrevio.boltcompanion.R;

import java.util.List;

/**
 * Fragment listing the intervals of one plan stream for editing.
 */
public class PlanStreamEditFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "StdPlanEditStreamTestFragment";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Contract the activity must implement: it supplies the shared plan editor and receives the
     * navigation requests from this list.
     */
    public interface StreamEditorHost {

        @NonNull CruxPlanEditor getPlanEditor();

        void openInterval(int streamIndex, int intervalIndex);

        void closeStream();
    }

    /**
     * The index is stored under "streamIndex" and read back in onCreate, where a missing key
     * yields -1.
     */
    @NonNull
    public static PlanStreamEditFragment newInstance(int streamIndex) {
        PlanStreamEditFragment fragment = new PlanStreamEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("streamIndex", streamIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    private CruxPlanEditor getPlanEditor() {
        // Goes through getParent on every call, so without a real host each call gets a separate
        // empty editor.
        return getParent().getPlanEditor();
    }

    /** Returns the hosting activity, or a no-op host if the activity does not implement it. */
    @NonNull
    private StreamEditorHost getParent() {
        // A null activity also fails the instanceof check, so it falls through to the no-op host.
        Activity activity = getLiveActivity();

        if (activity instanceof StreamEditorHost) {
            return (StreamEditorHost) activity;
        } else {
            LOG.error("getParent no parent");
            // The fallback returns a new empty editor per call and ignores navigation, so callers
            // never need null checks.
            return new StreamEditorHost() {
                @Override
                public @NonNull CruxPlanEditor getPlanEditor() {
                    return new CruxPlanEditor();
                }

                @Override
                public void openInterval(int streamIndex, int intervalIndex) {}

                @Override
                public void closeStream() {}
            };
        }
    }

    //**********************************************************************************************
    // Fields
    //**********************************************************************************************

    private int streamIndex;

    /**
     * Null until onCreate, and it stays null if the index does not resolve; addInterval and
     * refreshIntervals return early in that case.
     */
    private CruxPlanStreamEditor stream;

    @NonNull
    private ListWrapper<CruxPlanIntervalEditor> intervals = new ListWrapper<>();

    //**********************************************************************************************
    // Interval Management
    //**********************************************************************************************

    private void addInterval() {
        if (stream == null) return;

        CruxPlanIntervalEditor interval = stream.addInterval();
        if (interval == null) {
            showLongToast2("addInterval FAILED");
            return;
        }

        // The count is read after the add, so a stream that held 2 intervals names the new one
        // "Interval 3".
        interval.setName("Interval " + stream.getIntervalCount());
        refreshIntervals(true);
    }

    private void deleteStream() {
        // On success the stream no longer exists, so the host is asked to close this screen. On
        // failure the screen stays open.
        boolean success = getPlanEditor().deleteSteam(streamIndex);
        if (!success) {
            showLongToast2("deleteSteam FAILED");
            LOG.error("onDeleteStreamSelected deleteSteam FAILED");
        } else {
            getParent().closeStream();
        }
    }

    private void bindIntervalView(@NonNull final StdListViewItem item, final int position) {
        // A null result, for example for a position past the snapshot, is logged and the row is
        // left unbound.
        final CruxPlanIntervalEditor interval = intervals.getAt(position);
        if (interval == null) {
            LOG.error("populateIntervalView no interval", position);
            return;
        }

        item.setLaunchMode();

        String name = interval.getName();
        if (name != null) {
            item.setLine1Value(name, false);
        } else {
            // The fallback name is 1-based, so position 0 shows "Interval 1".
            item.setLine1Value("Interval " + (position + 1), false);
        }

        item.setOnStdListViewItemClickListener(new StdListViewItem.ClickListener() {
            @Override public void onItemClick(@NonNull StdListViewItem clickedItem) {
                // Passes the position that was captured when this row was bound.
                getParent().openInterval(streamIndex, position);
            }
        });
    }

    //**********************************************************************************************
    // StdListFragment Implementation
    //**********************************************************************************************

    @Override
    protected void onMenuOptionSelected(int position, @NonNull StdFloatingMenuButton.MenuOption menuOption) {
        // The cast relies on every option being a SimpleMenuOption with an Integer tag, as
        // getMenuOptions builds them. Tags other than 0 and 1 are ignored.
        int tag = (Integer) ((StdFloatingMenuButton.SimpleMenuOption) menuOption).getTag();
        switch (tag) {
            case 0:
                addInterval();
                break;

            case 1:
                deleteStream();
                break;
        }
    }

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        View base = LayoutInflater.from(context).inflate(R.layout.std_listview_item_with_drag, parent, false);
        // The second view is the drag handle, found by slviwd_drag in the inflated row.
        return new StdRecyclerView.ItemHolder(base, base.findViewById(R.id.slviwd_drag));
    }

    @Override
    protected void onItemMoved(int fromPos, int toPos) {
        // The stream is changed first, then the snapshot is reloaded so the adapter sees the new
        // order.
        stream.moveInterval(fromPos, toPos);
        refreshIntervals(true);
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
        bindIntervalView((StdListViewItem) itemHolder.getContentView().findViewById(R.id.slviwd_item), position);
    }

    @Override
    protected void onItemTapped(int position) {
        // Tapping a row deletes the interval at that position and then reloads the list.
        stream.deleteInterval(position);
        refreshIntervals(true);
    }

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_chevron_right_white_48dp;
    }

    @Override
    protected int getItemCount() {
        return intervals.size();
    }

    void refreshIntervals(boolean calledFromRefresh) {
        if (stream == null) return;

        if (calledFromRefresh) {
            // Passing false keeps the current snapshot and only updates the list state. Every
            // caller here passes true.
            intervals = stream.getIntervals();
        }

        updateListState();
    }

    @Nullable @Override
    protected List<StdFloatingMenuButton.MenuOption> getMenuOptions() {
        List<StdFloatingMenuButton.MenuOption> menuOptions = new SafeList<>();
        // The tags set here must match the cases in onMenuOptionSelected.
        menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption("Add interval").setTag(0));
        menuOptions.add(new StdFloatingMenuButton.SimpleMenuOption("Delete stream").setTag(1));
        return menuOptions;
    }

    //**********************************************************************************************
    // Lifecycle
    //**********************************************************************************************

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        streamIndex = getArgumentsOrNew().getInt("streamIndex", -1);
        stream = getPlanEditor().getStream(streamIndex);

        // When the stream is unresolved, the user is told and the host is asked to close. Until
        // that happens, the null stream keeps the list empty.
        if (stream == null) {
            LOG.error("onCreate no stream", streamIndex);
            showLongToast2("getStream FAILED");
            getParent().closeStream();
        }
    }

    @Override
    public void onPause() {
        LOG.verbose("onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        LOG.verbose("onResume");
        super.onResume();
        // Reloading here shows any changes made to the shared editor while this fragment was
        // paused.
        refreshIntervals(true);
    }

    @Override
    protected @NonNull String getLogTag() { return TAG; }

    /**
     * Tells the list base class that item changes do not alter the list's own size.
     */
    @Override
    protected boolean hasFixedSize() { return true; }
}
