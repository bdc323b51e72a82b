/*
 * Shows a plan's editable header and its streams as one list: three fixed rows for name,
 * description and schedule, then one row per stream. Each header row opens a text dialog whose
 * submit writes straight into the shared plan editor supplied by the host activity and then
 * rebinds the list. Stream rows hand the chosen stream index back to the host, and the floating
 * menu either adds a stream or asks the host to delete the plan. The cached stream list sets the
 * row count and is refetched only by refreshView(true), which onResume, the add-stream action and
 * the host's back-stack listener call.
 */
package com.ralrevio.support.plan;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanStreamEditor;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.TextInputCallback;
import com.ralrevio.support.view.StdFloatingMenuButton.MenuOption;
import com.ralrevio.support.view.StdFloatingMenuButton.SimpleMenuOption;
import com.ralrevio.support.view.StdListViewItem;
import com.ralrevio.support.view.StdListViewItem.ClickListener;
import com.ralrevio.support.view.StdRecyclerView.ItemHolder;
import app.log.PrefixLogger;
import app.util2.ListWrapper;
import app.util2.SafeList;
import com.ralrevio.boltcompanion.R;

import java.util.ArrayList;
import java.util.List;

public class PlanEditFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "StdPlanEditPlanTestFragment";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Number of header rows before the first stream row; stream positions are offset by this, so
     * changing it moves every stream index.
     */
    private static final int FIXED_ITEM_COUNT = 3;

    @NonNull
    private ListWrapper<CruxPlanStreamEditor> streams = new ListWrapper<>();

    public static Fragment newInstance() {
        return new PlanEditFragment();
    }

    public interface PlanEditHost {

        @NonNull
        CruxPlanEditor getPlanEditor();

        void onPlanDeleted();

        void onStreamSelected(int streamIndex);
    }

    /**
     * Falls back to a stub host when the activity does not implement PlanEditHost; the stub hands
     * out a new empty editor on each call and ignores callbacks, so changes made through it are
     * not kept.
     */
    @NonNull
    private PlanEditHost getParent() {
        Activity parent = getLiveActivity();
        if (parent instanceof PlanEditHost) {
            return (PlanEditHost) parent;
        }

        LOG.error("getParent no parent");

        return new PlanEditHost() {

            @Override
            @NonNull
            public CruxPlanEditor getPlanEditor() {
                return new CruxPlanEditor();
            }

            @Override
            public void onPlanDeleted() {}

            @Override
            public void onStreamSelected(int streamIndex) {}
        };
    }

    @NonNull
    public CruxPlanEditor getPlanEditor() {
        return getParent().getPlanEditor();
    }

    private static final int VIEW_TYPE_0 = 0;
    private static final int VIEW_TYPE_1 = 1;

    private static final int MENU_OPTION_ADD_STREAM = 0;
    private static final int MENU_OPTION_DELETE_PLAN = 1;

    @Override
    protected int getItemViewType(int position) {
        // Positions 0 to 2 are header rows and take view type 0; position 3 onward are stream
        // rows.
        return position < FIXED_ITEM_COUNT ? VIEW_TYPE_0 : VIEW_TYPE_1;
    }

    @Override
    @NonNull
    protected ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        // The boolean passed to the item is true only for stream rows.
        StdListViewItem stdListViewItem = new StdListViewItem(context,
                viewType == VIEW_TYPE_1);
        return new ItemHolder(stdListViewItem, null);
    }

    @Override
    protected void bindViewHolder(@NonNull ItemHolder holder, int position) {
        // The position fixes which header field a row edits; any position from FIXED_ITEM_COUNT up
        // is a stream.
        switch (position) {
            case 2:
                bindScheduledItem((StdListViewItem) holder.getContentView());
                break;
            case 1:
                bindDescriptionItem((StdListViewItem) holder.getContentView());
                break;
            case 0:
                bindNameItem((StdListViewItem) holder.getContentView());
                break;
            default:
                bindStreamItem((StdListViewItem) holder.getContentView(), position);
        }
    }

    private void bindNameItem(@NonNull StdListViewItem stdListViewItem) {
        stdListViewItem.setLaunchMode();

        String name = getPlanEditor().getName();
        // A null name shows the placeholder string, while the dialog below is seeded with the raw
        // value, which may be null.
        stdListViewItem.setLine1Value(
                name == null ? getString(R.string.No_Name) : name, false);

        ClickListener clickListener = new ClickListener() {
            @Override
            public void onItemClick(@NonNull StdListViewItem stdListViewItem) {
                int inputType = 0;
                // The dialog is seeded with the editor's name read at click time, not the text
                // bound into the row.
                Dialogs.showTextInput(getHostActivity(),
                        inputType,
                        "Name",
                        null,
                        getPlanEditor().getName(),
                        null,
                        new TextInputCallback() {
                            @Override
                            protected void onSubmit(@NonNull String newName) {
                                getPlanEditor().setName(newName);
                                // Passing false rebinds rows without refetching streams, since a
                                // name edit does not change the stream count.
                                refreshView(false);
                            }
                        });
            }
        };

        stdListViewItem.setOnStdListViewItemClickListener(clickListener);

    }

    private void bindDescriptionItem(@NonNull StdListViewItem stdListViewItem) {
        stdListViewItem.setLaunchMode();

        String description = getPlanEditor().getDescription();
        stdListViewItem.setLine1Value(
                description == null ? getString(R.string.No_Description) : description, false);

        ClickListener clickListener = new ClickListener() {
            @Override
            public void onItemClick(@NonNull StdListViewItem stdListViewItem) {
                int inputType = 0;
                Dialogs.showTextInput(getHostActivity(),
                        inputType,
                        "Description",
                        null,
                        getPlanEditor().getDescription(),
                        null,
                        new TextInputCallback() {
                            @Override
                            protected void onSubmit(@NonNull String newDescription) {
                                getPlanEditor().setDescription(newDescription);
                                refreshView(false);
                            }
                        });
            }
        };

        stdListViewItem.setOnStdListViewItemClickListener(clickListener);

    }

    private void bindScheduledItem(@NonNull StdListViewItem stdListViewItem) {
        stdListViewItem.setLaunchMode();

        String scheduled = getPlanEditor().getScheduled();
        stdListViewItem.setLine1Value(
                scheduled == null ? getString(R.string.Not_Scheduled) : scheduled, false);

        ClickListener clickListener = new ClickListener() {
            @Override
            public void onItemClick(@NonNull StdListViewItem stdListViewItem) {
                int inputType = 0;
                Dialogs.showTextInput(getHostActivity(),
                        inputType,
                        "Scheduled",
                        null,
                        getPlanEditor().getScheduled(),
                        null,
                        new TextInputCallback() {
                            @Override
                            protected void onSubmit(@NonNull String newScheduled) {
                                // The editor can reject the submitted schedule text; a rejection
                                // only shows a toast, and the list is refreshed either way so the
                                // row shows whatever value the editor kept.
                                if (!getPlanEditor().setScheduled(newScheduled)) showToast("setScheduled FAILED " + newScheduled);
                                refreshView(false);
                            }
                        });
            }
        };

        stdListViewItem.setOnStdListViewItemClickListener(clickListener);

    }

    private void bindStreamItem(@NonNull StdListViewItem stdListViewItem, final int position) {
        stdListViewItem.setLaunchMode();

        // Converts the list position to a stream index, e.g. position 4 gives stream index 1,
        // labelled "Stream 2" below.
        final int streamIndex = position - FIXED_ITEM_COUNT;

        // The stream is read from the editor rather than the cached list, so a stale cache can
        // yield null here, which is shown as an error row with no click handler.
        final CruxPlanStreamEditor stream = getPlanEditor().getStream(streamIndex);

        stdListViewItem.setLine1Value("Stream " + (streamIndex + 1), false);

        if (stream != null) {
            int intervalCount = stream.getIntervalCount();
            stdListViewItem.setLine2Value(intervalCount + " intervals", false);

            ClickListener clickListener = new ClickListener() {
                @Override
                public void onItemClick(@NonNull StdListViewItem stdListViewItem) {
                    getParent().onStreamSelected(streamIndex);
                }
            };
            stdListViewItem.setOnStdListViewItemClickListener(clickListener);
        } else {
            LOG.error("onItemPopulate no stream", streamIndex);
            stdListViewItem.setLine2Value("Error", false);
        }
    }

    @Override
    protected int getItemCount() {
        // The row count is the cached stream count plus the three header rows, e.g. two streams
        // give five rows.
        return streams.size() + FIXED_ITEM_COUNT;
    }

    /**
     * Pass true to refetch the stream list from the editor before the list state is updated; false
     * only redraws with the existing cache.
     */
    void refreshView(boolean refreshEditor) {
        if (refreshEditor)
            streams = getPlanEditor().getStreams();

        updateListState();
    }

    @Override
    @Nullable
    protected List<MenuOption> getMenuOptions() {

        ArrayList<MenuOption> options = new SafeList<>();

        options.add(new SimpleMenuOption(Integer.valueOf(R.string.plans_Add_stream)).setTag(MENU_OPTION_ADD_STREAM));

        options.add(new SimpleMenuOption(Integer.valueOf(R.string.plans_Delete_plan))
                .setTag(MENU_OPTION_DELETE_PLAN));

        return options;
    }

    @Override
    protected void onMenuOptionSelected(int position, @NonNull MenuOption option) {
        SimpleMenuOption simpleOption = (SimpleMenuOption) option;

        // The tag was set from an int constant in getMenuOptions, so it unboxes back to one of the
        // two menu constants.
        int tag = (int) simpleOption.getTag();

        switch (tag) {
            case MENU_OPTION_ADD_STREAM:
                // A null result means the editor refused to add a stream; only a successful add
                // refetches the stream list so the new row appears.
                if (getPlanEditor().addStream() == null) {
                    showToast("addStream FAILED");
                } else {
                    refreshView(true);
                }
                break;
            case MENU_OPTION_DELETE_PLAN:
                // Deleting the plan file and closing the screen are left to the host.
                getParent().onPlanDeleted();
                break;
        }
    }

    @Override
    public void onResume() {
        LOG.verbose("onResume");
        super.onResume();

        // Refetches the streams each time the fragment returns to view, so changes made in deeper
        // editors are reflected.
        refreshView(true);
    }

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_chevron_right_white_48dp;
    }

    @Override
    @NonNull
    protected String getFragmentTag() {
        return "StdPlanEditPlanTestFragment";
    }

}
