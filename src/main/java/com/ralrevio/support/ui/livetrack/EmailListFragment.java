/*
 * Lists the auto-post email addresses held by StdCfgManager, as one header row followed by one row
 * per address. Deleting a row removes the address from the configuration and shows a snackbar
 * whose undo action adds it back. items is always rebuilt from the configuration by reloadItems,
 * which runs in onStart, after each add or remove, and whenever cfgChangeReceiver reports a change
 * to AUTO_POST_LT_URL_TO_EMAILS. The receiver is attached in onStart and detached in onStop, so
 * changes made while the fragment is stopped are picked up by the reload in the next onStart. View
 * type 0 is the header and type 1 is an email row, and the same numbers are stored in
 * ListItem.type.
 */
package com.ralrevio.support.ui.livetrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.Set;

import app.util2.SafeList;
import app.log.Log2;
import app.log.PrefixLogger;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.SnackbarHelper;

/**
 * Presents the user with a list of active auto-post destinations.
 */
public class EmailListFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UILiveTrackCfgEmailListFragment";

    /**
     * Position-indexed rows backing the list: when at least one address exists, index 0 is the
     * header and the addresses follow.
     */
    @NonNull
    private final SafeList<ListItem> items = new SafeList<>();

    @NonNull
    public static EmailListFragment newInstance() {
        return new EmailListFragment();
    }

    @NonNull
    private EmailListListener getHostListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof EmailListListener) {
            return (EmailListListener) activity;
        } else {
            Log2.error(TAG, "getParent no parent");
            return new EmailListListener() {
                @Override
                public void onAddEmail() {
                    // do nothing
                }
            };
        }
    }

    /**
     * The address is read, changed and written back through StdCfgManager, then the snackbar is
     * shown, and finally the list is rebuilt from the stored set.
     */
    private void removeEmail(@NonNull final String address) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        Set<String> ets = cfgManager.getAutoPostEmails();
        ets.remove(address);
        cfgManager.setAutoPostEmails(ets);

        /* Show snackbar confirmation to allow user to undo */
        showUndoSnackbar(address);

        reloadItems();
    }

    private void addEmail(@NonNull String address) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        Set<String> ets = cfgManager.getAutoPostEmails();
        // Because the configuration is a Set, undoing for an address that is already present
        // leaves the stored emails unchanged.
        ets.add(address);
        cfgManager.setAutoPostEmails(ets);

        reloadItems();
    }

    private void showUndoSnackbar(@NonNull final String address) {
        /* Show snackbar confirmation to allow user to undo */
        View view = getView();
        // The removed address is substituted into the email_removed format string, and the final
        // address is captured so the undo action can still re-add it after its row is gone.
        final String message = String.format(getStringRes(R.string.email_removed), address);
        SnackbarHelper.show(getHostActivity(), view, message, getStringRes(R.string.UNDO), new SnackbarHelper.SnackbarActionListener() {
            @Override
            public void onAction() {
                addEmail(address);
            }
        });
    }

    // StdListFragment implementation

    @NonNull
    @Override
    protected StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // The numbers match the values that getItemViewType returns from ListItem.type.
        switch (viewType) {
            case 0 /* header */: {
                View view = inflater.inflate(R.layout.ui_livetrack_email_list_fragment_header, parent, /*attachToRoot*/false);
                return new StdRecyclerView.ItemHolder(view, null);
            }
            case 1 /* email */: {
                EmailItemView emailItemView = new EmailItemView(context);
                emailItemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each email row gets a white background over the grey list background returned by
                // getBackgroundColorRes.
                emailItemView.setBackgroundResource(R.color.white);
                return new StdRecyclerView.ItemHolder(emailItemView, null);
            }
            default:
                PrefixLogger.logStatic();
                // An unknown type is logged and rendered as an empty View, so an unexpected item
                // shows up as a blank row.
                return new StdRecyclerView.ItemHolder(new View(context), null);
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder itemHolder, int position) {
        ListItem item = items.get(position);
        // Header rows need no binding since their layout is static; only email rows get the
        // address and a delete handler.
        if (item.type == 1 /* email */) {
            final EmailItem emailItem = (EmailItem) item;
            EmailItemView emailView = (EmailItemView) itemHolder.getContentView();
            final String address = emailItem.address;
            emailView.setTitleText(address, false);
            emailView.setOnDeleteIconClickedListener(new EmailItemView.OnDeleteIconClickedListener() {
                @Override
                public void onDeleteClicked(@NonNull UIItemView view) {
                    removeEmail(address);
                }
            });
        }
    }

    @Override
    protected void onMenuClicked() {
        // The add icon from getMenuClosedIconRes leads here, and UILiveTrackCfgActivity responds
        // by opening the email selector.
        getHostListener().onAddEmail();
    }

    @SuppressLint("InflateParams")
    @Nullable
    @Override
    protected View getEmptyView() {
        return getHostActivity().getLayoutInflater().inflate(R.layout.ui_livetrack_email_list_fragment_empty, null, false);
    }

    @NonNull
    @Override
    protected String getScreenName() {
        return TAG;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected int getMenuClosedIconRes() {
        return R.drawable.ic_add_white_48dp;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected boolean isHeaderDividerEnabled() {
        return true;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);
        // A null item for the position is logged and treated as a header.
        if (item == null) {
            PrefixLogger.logStatic();
            return 0;
        } else {
            return item.type;
        }
    }

    protected void reloadItems() {
        // Cleared and refilled on every call rather than patched. Example: stored addresses {a, b}
        // give [header, a, b], so getItemCount is 3 and positions 1 and 2 are email rows.
        items.clear();

        SafeList<String> autoPostEmailAddresses = new SafeList<String>();
        autoPostEmailAddresses.addAll(StdCfgManager.getInstance().getAutoPostEmails());
        // The header is added only with at least one address, so an empty configuration leaves
        // items empty and getItemCount returns 0.
        if (autoPostEmailAddresses.size() > 0) {
            items.add(new HeaderItem());

            for (String autoPostEmailAddress : autoPostEmailAddresses) {
                items.add(new EmailItem(autoPostEmailAddress));
            }
        }

        updateListState();
    }

    private class HeaderItem extends ListItem {
        HeaderItem() {
            super(0 /*HEADER*/);
        }
    }

    private class EmailItem extends ListItem {
        @NonNull
        private final String address;

        EmailItem(@NonNull String address) {
            super(1 /*EMAIL*/);
            this.address = address;
        }
    }

    private class ListItem {
        final int type;

        ListItem(int type) {
            this.type = type;
        }
    }

    /**
     * Other profile setting keys are ignored, so only changes to the auto-post email list trigger
     * a reload.
     */
    private final StdCfgManager.CfgChangeReceiver cfgChangeReceiver = new StdCfgManager.CfgChangeReceiver() {
        @Override
        protected void onCfgChanged(@Nullable String appToken, int userId, @NonNull ProfileSettingKey profileSettingKey, @Nullable String profileSettingValue) {
            if (profileSettingKey == ProfileSettingKey.AUTO_POST_LT_URL_TO_EMAILS) {
                reloadItems();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        // Attached before the first reload, so a change arriving during onStart still causes a
        // later refresh.
        cfgChangeReceiver.attach(getHostActivity());

        reloadItems();
    }

    @Override
    public void onStop() {
        super.onStop();

        cfgChangeReceiver.detach();
    }

    public interface EmailListListener {
        void onAddEmail();
    }
}
