/*
 * Edits one interval of a plan stream, or one of its sub-intervals, as a list of fourteen value
 * rows followed, at top level only, by draggable rows for the interval's sub-intervals. onCreate
 * resolves the stream, interval and optional sub-interval from its arguments through the host's
 * plan editor, and asks the host to close the screen if any lookup fails. Value rows open a text
 * dialog through ActionItemClickListener and ActionValueCallback, which parse the input and write
 * it into whichever editor is active before rebinding. Sub-interval rows open a nested editor via
 * the host, can be reordered by drag and are removed on tap; each such change refetches the
 * sub-interval list.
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

import com.ralrevio.crux.plan.CruxPlanActionType;
import com.ralrevio.crux.plan.editor.CruxPlanEditor;
import com.ralrevio.crux.plan.editor.CruxPlanIntervalEditor;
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
import app.util2.TypeConverter;
import com.ralrevio.boltcompanion.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class PlanIntervalEditFragment extends StdListFragment {
	private static final String TAG = "StdPlanEditIntervalTestFragment";
	private static final PrefixLogger LOG = new PrefixLogger(TAG);
	/**
	 * Shared by all instances, so formatting is synchronized below; values show two decimals, e.g.
	 * 90 becomes "90.00".
	 */
	private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("0.00");
	
	/**
	 * Bundle keys read back in onCreate, where a missing key reads as -1.
	 */
	private static final String ARG_STREAM  = "streamIndex";
	private static final String ARG_INTERVAL = "intervalIndex";
	private static final String ARG_SUB_INTERVAL = "subIntervalIndex";
	
	private static final int MENU_OPTION_ADD_SUB_INTERVAL = 0;
	private static final int MENU_OPTION_DELETE_INTERVAL = 1;
	private static final int MENU_OPTION_DELETE_SUB_INTERVAL = 2;
	
	/**
	 * Fixes the order of the value rows: position 0 is INTERVAL_NAME and position 13 is RPE_HI, so
	 * sub-interval rows start at position 14.
	 */
	@NonNull
	private static final SafeList<CruxPlanActionType> actionTypes = new SafeList<CruxPlanActionType>();
	
	static {
		actionTypes.add(CruxPlanActionType.INTERVAL_NAME);
		actionTypes.add(CruxPlanActionType.DURATION_SEC);
		actionTypes.add(CruxPlanActionType.DISTANCE_M);
		actionTypes.add(CruxPlanActionType.REPEAT);
		actionTypes.add(CruxPlanActionType.PWR_LO);
		actionTypes.add(CruxPlanActionType.PWR_HI);
		actionTypes.add(CruxPlanActionType.CAD_LO);
		actionTypes.add(CruxPlanActionType.CAD_HI);
		actionTypes.add(CruxPlanActionType.HR_LO);
		actionTypes.add(CruxPlanActionType.HR_HI);
		actionTypes.add(CruxPlanActionType.SPD_LO);
		actionTypes.add(CruxPlanActionType.SPD_HI);
		actionTypes.add(CruxPlanActionType.RPE_LO);
		actionTypes.add(CruxPlanActionType.RPE_HI);
	}
	
	@NonNull
	public static PlanIntervalEditFragment newInstance(int streamIndex, int intervalIndex, int subIntervalIndex) {
		PlanIntervalEditFragment fragment = new PlanIntervalEditFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_STREAM, streamIndex);
		args.putInt(ARG_INTERVAL, intervalIndex);
		args.putInt(ARG_SUB_INTERVAL, subIntervalIndex);
		fragment.setArguments(args);
		return fragment;
	}
	
	@NonNull
	private ListWrapper<CruxPlanIntervalEditor> subIntervals = new ListWrapper<CruxPlanIntervalEditor>();

	interface IntervalEditHost {
		
		@NonNull
		CruxPlanEditor getPlanEditor();

		void onIntervalClosed();

		void offSetSubInterval(int streamIndex, int intervalIndex, int subIntervalIndex);
	}
	
	@NonNull
	private CruxPlanIntervalEditor getActiveEditor() {
		// Value rows edit the sub-interval when onCreate resolved one, otherwise the interval
		// itself.
		return subInterval == null ? intervalEditor : subInterval;
	}
	
	/**
	 * Returns a stub host when the activity does not implement IntervalEditHost; the stub gives a
	 * fresh empty editor on each call and ignores callbacks.
	 */
	@NonNull
	private IntervalEditHost getParent() {
		Activity parent = getLiveActivity();
		if (parent instanceof IntervalEditHost)
			return (IntervalEditHost) parent;
		
		LOG.error("getParent no parent");
		
		return new IntervalEditHost() {

			@Override
			@NonNull
			public CruxPlanEditor getPlanEditor() {
				return new CruxPlanEditor();
			}

			@Override
			public void onIntervalClosed() {}

			@Override
			public void offSetSubInterval(int streamIndex, int intervalIndex, int subIntervalIndex) {}
		};
	}
	
	private int streamIndex;
	
	@Nullable
	private CruxPlanStreamEditor stream;
	
	private int intervalIndex;
	
	@Nullable
	private CruxPlanIntervalEditor intervalEditor;
	
	private int subIntervalIndex;
	
	@Nullable
	private CruxPlanIntervalEditor subInterval;
	
	/**
	 * Top level means this screen edits an interval, not one of its sub-intervals; only then are
	 * sub-intervals listed and opened.
	 */
	private boolean isTopLevel() {
		return subInterval == null;
	}

	private void onAddSubInterval() {
		CruxPlanIntervalEditor subIntervalEditor = intervalEditor.addSubInterval();
		
		if (subIntervalEditor == null) {
			showToast("addSubInterval FAILED");
			return;
		}
		
		// Names the new entry from the interval's sub-interval count, read after the add.
		subIntervalEditor.setName("Sub-Interval " + intervalEditor.getSubIntervalCount());
		
		// Refetches the list so the new sub-interval gets a row.
		refreshView(true);
	}

	private void onDeleteInterval() {
		// The same action deletes whichever level this screen edits: the interval from its stream,
		// or the sub-interval from its interval; only a successful delete closes the screen.
		if (subInterval == null) {
			if (!stream.deleteInterval(intervalIndex)) {
				showToast("deleteInterval FAILED");
				LOG.error("onDeleteIntervalSelected deleteInterval FAILED", intervalIndex);
				return;
			}
		} else {
			if (!intervalEditor.deleteSubInterval(subIntervalIndex)) {
				showToast("deleteSubInterval FAILED");
				LOG.error("onDeleteIntervalSelected deleteSubInterval FAILED", subIntervalIndex);
				return;
			}
		}
		getParent().onIntervalClosed();
	}
	
	@Override
	protected void onMenuOptionSelected(int position, @NonNull MenuOption option) {
		SimpleMenuOption simpleOption = (SimpleMenuOption) option;
		
		int tag = (Integer) simpleOption.getTag();
		
		switch (tag) {
		case MENU_OPTION_ADD_SUB_INTERVAL:
			onAddSubInterval();
			break;
		case MENU_OPTION_DELETE_SUB_INTERVAL:
		// Both delete tags share one handler, which picks the level from subInterval.
		case MENU_OPTION_DELETE_INTERVAL:
			onDeleteInterval();
			break;
		}
	}
	
	private static final int VIEW_TYPE_ACTION = 0;
	private static final int VIEW_TYPE_SUB_INTERVAL = 1;
	
	@Override
	protected boolean hasFixedSize() {
		return true;
	}

	@Override
	@Nullable
	protected List<MenuOption> getMenuOptions() {
		
		ArrayList<MenuOption> options = new SafeList<MenuOption>();

		// At sub-interval level no add option is offered, since sub-intervals are not listed or
		// opened from there.
		if (isTopLevel()) {
			options.add(new SimpleMenuOption("Add sub-interval").setTag(MENU_OPTION_ADD_SUB_INTERVAL));
			options.add(new SimpleMenuOption("Delete interval").setTag(MENU_OPTION_DELETE_INTERVAL));
			return options;
		}
		
		options.add(new SimpleMenuOption("Delete sub-interval").setTag(MENU_OPTION_DELETE_SUB_INTERVAL));
		
		return options;
	}

	@Override
	@NonNull
	protected ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
		
		switch (viewType) {
		case VIEW_TYPE_ACTION: {
			StdListViewItem stdListViewItem = new StdListViewItem(context, false);
			return new ItemHolder(stdListViewItem, null);
		}
		default: {
			// Sub-interval rows use a layout with a drag handle, whose view is passed to the
			// holder; the list item itself sits inside as slviwd_item, which bindViewHolder looks
			// up.
			View contentView = LayoutInflater.from(context).inflate(R.layout.std_listview_item_with_drag, parent, false);
			return new ItemHolder(contentView, contentView.findViewById(R.id.slviwd_drag));
		}
		}
	}
	
	@Override
	protected int getItemViewType(int position) {
		return position < actionTypes.size() ? VIEW_TYPE_ACTION : VIEW_TYPE_SUB_INTERVAL;
	}
	
	@Override
	protected int getItemCount() {
		// Fourteen value rows plus the cached sub-intervals, e.g. three sub-intervals give 17
		// rows.
		return actionTypes.size() + subIntervals.size();
	}

	@Override
	protected void bindViewHolder(@NonNull ItemHolder holder, final int position) {
		View v  = holder.getContentView();
		if (position < actionTypes.size()) {
			bindActionItem((StdListViewItem) v, actionTypes.get(position));
		} else {
			// Maps the position to a sub-interval index, e.g. position 16 gives index 2.
			bindSubIntervalItem((StdListViewItem) v.findViewById(R.id.slviwd_item), position - actionTypes.size());
		}
	}
	
	private void bindActionItem(@NonNull StdListViewItem stdListViewItem, @NonNull final CruxPlanActionType actionType) {
		// The editor is captured at bind time and handed to the click listener, so a submitted
		// value goes to the editor that was active when the row was bound.
		final CruxPlanIntervalEditor actionEditor = getActiveEditor();
		
		stdListViewItem.setValueMode();
		stdListViewItem.setLine1Value(actionType.name(), false);
		
		final String actionValue;
		
		Double actionNum = null;
		// Duration and distance have their own getters; every other type is read through the
		// generic numeric getter.
		switch (actionType) {
		case DURATION_SEC:
			actionNum = actionEditor.getDurationSec(false);
			break;
		case DISTANCE_M:
			actionNum = actionEditor.getDistanceM(false);
			break;
		default:
			actionNum = actionEditor.getActionValueNum(actionType);
		}
		
		// A numeric value is shown formatted; when there is none, the row falls back to the type's
		// string value, such as an interval name.
		if (actionNum != null) {
			synchronized (VALUE_FORMAT) {
				actionValue = VALUE_FORMAT.format(actionNum);
			} 
		} else {
			actionValue = actionEditor.getActionValueStr(actionType);
		}
		
		stdListViewItem.setValueText(actionValue, false);
		
		final ActionItemClickListener itemClickListener = 
				new ActionItemClickListener(this, actionType, actionValue, actionEditor);
		
		stdListViewItem.setOnStdListViewItemClickListener(itemClickListener);
	}
	
	private void bindSubIntervalItem(@NonNull final StdListViewItem stdListViewItem, final int subIntervalIndex) {
		stdListViewItem.setLaunchMode();
		// Cleared first because rows are recycled and this row type shows no value text.
		stdListViewItem.setValue("");
		
		// Reads the sub-interval from the editor rather than the cached list; a null result logs
		// and returns before any title or listener is set.
		final CruxPlanIntervalEditor subInterval = intervalEditor.getSubInterval(subIntervalIndex);
		if (subInterval == null) {
			LOG.error("onItemPopulate no sub-interval", subIntervalIndex);
			return;
		}
		
		String name = subInterval.getName();
		if (name != null) {
			stdListViewItem.setLine1Value(name, false);
		} else {
			stdListViewItem.setLine1Value("Sub-interval " + (subIntervalIndex + 1), false);
		}
		
		// Only top-level rows open a nested editor; at sub level no sub-interval rows are listed,
		// so this branch is only logged and the listener is cleared.
		if (isTopLevel()) {
			ClickListener clickListener = new ClickListener() {
				@Override
				public void onItemClick(@NonNull StdListViewItem stdListViewItem) {
					getParent().offSetSubInterval(streamIndex, intervalIndex, subIntervalIndex);
				}
			};
			stdListViewItem.setOnStdListViewItemClickListener(clickListener);
		} else {
			LOG.error("onItemPopulateSubInterval unexpected sub-sub-interval");
			stdListViewItem.setOnStdListViewItemClickListener(null);
		}
	}
	
	/**
	 * Taps on value rows only refresh; a tap on a sub-interval row deletes it without checking the
	 * result, e.g. position 15 removes sub-interval 1.
	 */
	@Override
	protected void onItemTapped(int position) {
		// Remove it
		if (position >= actionTypes.size())
			intervalEditor.deleteSubInterval(position - actionTypes.size());
		refreshView(true);
	}
	
	@Override
	protected void onItemMoved(int from, int to) {
		// Converts both list positions to sub-interval indexes, e.g. dragging from 15 to 14 moves
		// sub-interval 1 to index 0.
		int fromPosition = from - actionTypes.size();
		int toPosition = to - actionTypes.size();
		LOG.info("onItemMoved", fromPosition, toPosition);
		if (!intervalEditor.moveSubInterval(fromPosition, toPosition)) {
			showToast("moveSubInterval FAILED");
			LOG.error("onItemMoved moveSubInterval FAILED", fromPosition, toPosition);
		}
		// Refetches even after a failed move so the rows return to the editor's actual order.
		refreshView(true);
	}

	/**
	 * Does nothing until onCreate has resolved an interval; refreshEditor true refetches
	 * sub-intervals, and only at top level.
	 */
	void refreshView(boolean refreshEditor) {
		if (intervalEditor == null)
			return;

		if (refreshEditor) {
			if (isTopLevel()) {
				subIntervals = intervalEditor.getSubIntervals();
				LOG.verbose("refreshView", subIntervals.size(), "sub-intervals");
			} 
		}
		
		updateListState();
	}
	

    @Override
    protected int getMenuClosedIconRes() {
      return R.drawable.ic_chevron_right_white_48dp;
    }
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stream and interval must be non-negative, while -1 for the sub-interval means the
		// interval itself is edited.
		streamIndex = getArgumentsOrNew().getInt(ARG_STREAM, -1);
		intervalIndex = getArgumentsOrNew().getInt(ARG_INTERVAL, -1);
		subIntervalIndex = getArgumentsOrNew().getInt(ARG_SUB_INTERVAL, -1);
		
		if (streamIndex < 0 || intervalIndex < 0) {
			LOG.error("onCreate bad args", streamIndex, intervalIndex, subIntervalIndex);
			showToast("bad args");
			getParent().onIntervalClosed();
			return;
		}
		
		// Each lookup failure logs, toasts and asks the host to close the screen, leaving later
		// fields null so refreshView stays inert.
		stream = getParent().getPlanEditor().getStream(streamIndex);
		
		if (stream == null) {
			LOG.error("onCreate no stream", streamIndex, intervalIndex, subIntervalIndex);
			showToast("no stream");
			getParent().onIntervalClosed();
			return;
		}
		
		intervalEditor = stream.getInterval(intervalIndex);
		
		if (intervalEditor == null) {
			LOG.error("onCreate no interval", streamIndex, intervalIndex, subIntervalIndex);
			showToast("no interval");
			getParent().onIntervalClosed();
			return;
		}
		
		// Only -1 selects top level; any other value must name an existing sub-interval.
		if (subIntervalIndex == -1) {
			subInterval = null;
			return;
		}
		
		subInterval = intervalEditor.getSubInterval(subIntervalIndex);
		
		if (subInterval == null) {
			LOG.error("onCreate no sub interval", streamIndex, intervalIndex, subIntervalIndex);
			showToast("no sub interval");
			getParent().onIntervalClosed();
			return;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refetches sub-intervals each time the screen returns to view.
		refreshView(true);
	}
	
	@Override
	@NonNull
	protected String getFragmentTag() {
		// Equals the tag the host activity adds and pops this fragment under.
		return "StdPlanEditIntervalTestFragment";
	}
	
	/**
	 * Holds the fragment, the action type, the value text shown at bind time and the editor active
	 * at bind time; a click opens a dialog titled with the type's name and seeded with that text.
	 */
	private static final class ActionItemClickListener implements ClickListener {
		
		final PlanIntervalEditFragment fragment; 
		final CruxPlanActionType actionType; 
		final String actionValueStr;
		final CruxPlanIntervalEditor actionEditor;
		
		ActionItemClickListener(PlanIntervalEditFragment fragment, CruxPlanActionType actionType, String actionValue, CruxPlanIntervalEditor actionEditor) {
			this.fragment = fragment;
			this.actionType = actionType;
			this.actionValueStr = actionValue;
			this.actionEditor = actionEditor;
		}
		
		@Override
		public void onItemClick(@NonNull StdListViewItem stdListViewItem) {
			int inputType = 0;
			
			Dialogs.showTextInput(fragment.getHostActivity(), 
					inputType, 
					actionType.name(), 
					null, 
					actionValueStr, 
					null, 
					new ActionValueCallback(this));
		}
	}
	
	private static final class ActionValueCallback extends TextInputCallback {

		final ActionItemClickListener clickListener;
		
		ActionValueCallback(ActionItemClickListener clickListener) {
			this.clickListener = clickListener;
		}

		@Override
		protected void onSubmit(@NonNull String actionValueStr) {
			// Input that parses as a number is stored as a number, duration and distance through
			// their own setters; anything else, such as a name, goes to the string overload of
			// setActionValue.
			Double actionValueNum = TypeConverter.parseDouble(actionValueStr);
			boolean success = false;
			
			if (actionValueNum != null) {
				switch (clickListener.actionType) {
				case DURATION_SEC:
					success = clickListener.actionEditor.setDurationSec(actionValueNum);
					break;
				case DISTANCE_M:
					success = clickListener.actionEditor.setDistanceM(actionValueNum);
					break;
				default:
					success = clickListener.actionEditor.setActionValue(clickListener.actionType, actionValueNum.doubleValue());
				}
			} else {
				success = clickListener.actionEditor.setActionValue(clickListener.actionType, actionValueStr);
			}

			// A rejected value only logs and toasts; the rows are rebound either way, without
			// refetching sub-intervals.
			if (!success) {
				LOG.error("onItemPopulateActionValue setActionValue FAILED", actionValueStr);
				clickListener.fragment.showToast("setActionValue FAILED " + actionValueStr);
			}

			clickListener.fragment.refreshView(false);
		}
	}

}
