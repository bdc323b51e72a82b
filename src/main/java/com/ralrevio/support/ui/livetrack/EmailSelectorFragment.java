/*
 * Lets the user add an address to the configured auto-post email set, either by typing one into
 * the header row or by tapping a contact from the device address book. loadContacts rebuilds the
 * list: it puts the header first and asks for READ_CONTACTS, appending a no-contacts row on
 * denial. When permission is granted, a background task reads contact emails once into emailMap,
 * and its completion step drops addresses already configured, sorts the rest by name and puts the
 * header back at index 0. Both add paths write the set back through StdCfgManager, and the
 * settings receiver, attached from onStart to onStop, reloads the list when that setting changes.
 * The host activity is told after each selection if it implements EmailSelectorListener.
 */
package com.ralrevio.support.ui.livetrack;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util2.SafeList;
import app.log.Log2;
import app.log.PrefixLogger;
import app.util.DisplayUtils;
import app.util.TimedAsyncTask;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.SnackbarHelper;

import com.ralrevio.support.managers.PermissionRequest;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.managers.StdListFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemAction;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;
import com.ralrevio.support.view.StdTextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EmailSelectorFragment extends StdListFragment {

    @NonNull
    private static final String TAG = "UILiveTrackCfgEmailSelectorFragment";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    public static
    @NonNull
    EmailSelectorFragment newInstance() {
        return new EmailSelectorFragment();
    }

    //
    // Email Selector Listener
    //

    public interface EmailSelectorListener {

        void onEmailSelected();
    }

    /**
     * Uses the live activity as the listener when it implements EmailSelectorListener; otherwise
     * logs and returns a do-nothing listener, so callers can notify without a null check.
     */
    private
    @NonNull
    EmailSelectorListener getListener() {
        Activity activity = getLiveActivity();
        if (activity instanceof EmailSelectorListener) {
            return ((EmailSelectorListener) activity);
        } else {
            LOG.error("getParent no parent");
            return new EmailSelectorListener() {
                @Override
                public void onEmailSelected() {
                }
            };
        }
    }

    //
    // Items
    //

    private class ListItem {

        /**
         * Reported by getItemViewType and switched on in createViewHolder to pick the row view.
         */
        final int type;

        ListItem(int type) {
            this.type = type;
        }
    }

    private class HeaderItem extends ListItem {

        HeaderItem() {
            super(TYPE_HEADER);
        }
    }

    private class NoContactsItem extends ListItem {

        NoContactsItem() {
            super(TYPE_NO_CONTACTS);
        }
    }

    private class EmailItem extends ListItem {

        @NonNull
        final String name;

        @NonNull
        final String email;

        boolean selected;

        EmailItem(@NonNull String name, @NonNull String email, boolean selected) {
            super(TYPE_EMAIL);
            this.name = name;
            this.email = email;
            this.selected = selected;
        }
    }

    /**
     * Backing list for the adapter, read by getItemCount, getItemViewType and bindViewHolder.
     * After loadContacts runs, index 0 holds headerItem, which bindViewHolder relies on.
     */
    @NonNull
    private final SafeList<ListItem> items = new SafeList<>();

    /**
     * Contact rows keyed by address, so two contacts with the same address leave only the one put
     * last. While this map is non-empty the background task skips the contacts query and the list
     * is rebuilt from the map alone. Addresses found in the auto-post set are removed from it on
     * each completion.
     */
    @NonNull
    private final Map<String, EmailItem> emailMap = new HashMap<>();

    @NonNull
    private final HeaderItem headerItem;

    @NonNull
    private final NoContactsItem noContactsItem;

    /**
     * These are used as view types and must stay distinct. Type 0 is also the fallback in
     * getItemViewType.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_EMAIL = 1;
    private static final int TYPE_NO_CONTACTS = 2;

    /**
     * The header and no-contacts rows are made once and re-added on every reload.
     */
    public EmailSelectorFragment() {
        headerItem = new HeaderItem();
        noContactsItem = new NoContactsItem();
    }

    /**
     * Reloads the list when the auto-post email setting changes, so an address just written there
     * drops out of the contact rows.
     */
    private final StdCfgManager.CfgChangeReceiver settingsListener = new StdCfgManager.CfgChangeReceiver() {

        @Override
        protected void onCfgChanged(@Nullable String cloudEmail, int cloudCoachId,
                                    @NonNull ProfileSettingKey key, @Nullable String newValue) {
            if (key == ProfileSettingKey.AUTO_POST_LT_URL_TO_EMAILS) {
                loadContacts();
            }
        }
    };

    /**
     * Last header text that passed Dialogs.isValidEmail; later invalid text disables the add
     * button but leaves this value as it was.
     */
    @NonNull
    private String newEmail = "";

    private final
    @NonNull
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addNewEmail();
        }
    };

    /**
     * Adds the typed address to the set read from config and stores the set again; an address
     * already in the set leaves it unchanged, as a Set holds no duplicates. It then hides the
     * keyboard, tells the host and shows a snackbar naming the address.
     */
    private void addNewEmail() {
        StdCfgManager cfg = StdCfgManager.getInstance();
        Set<String> existingEmails = cfg.getAutoPostEmails();
        existingEmails.add(newEmail);
        cfg.setAutoPostEmails(existingEmails);
        DisplayUtils.hideKeyboard(getHostActivity());
        getListener().onEmailSelected();
        showEmailAddedMessage(newEmail);
    }

    /**
     * Does the same config write as addNewEmail, without hiding the keyboard or notifying the
     * host; the contact row's click handler does the notifying itself.
     */
    private void addEmail(@NonNull String newEmail) {
        StdCfgManager cfg = StdCfgManager.getInstance();
        Set<String> existingEmails = cfg.getAutoPostEmails();
        existingEmails.add(newEmail);
        cfg.setAutoPostEmails(existingEmails);
        showEmailAddedMessage(newEmail);
    }

    private void loadContacts() {

        // Clearing first means a reload never shows stale rows. With the header alone in the list,
        // bindViewHolder shows the progress bar until rows arrive.
        items.clear();
        items.add(headerItem);

        requestPermission2(new PermissionRequest(android.Manifest.permission.READ_CONTACTS) {

            @Override
            protected void onNotPermitted() {
                LOG.warn("onPermissionDenied");
                // The header plus this row gives a size of two, so the header's progress bar is
                // hidden.
                items.add(noContactsItem);
                updateListState();
            }

            @Override
            @SuppressLint("StaticFieldLeak")
            protected void onPermitted() {

                if (getLiveActivity() == null) {
                    LOG.error("refreshItems no activity");
                    return;
                }

                final TimedAsyncTask<Void, Void, List<EmailItem>> task = new TimedAsyncTask<Void, Void, List<EmailItem>>(TAG, "refreshItems") {

                    @Override
                    protected @NonNull List<EmailItem> onBackground(@NonNull Void[] unused) {

                        // A fresh local list that shadows the field, so the background work never
                        // touches the adapter's list; only onComplete updates that.
                        List<EmailItem> items = new ArrayList<>();

                        if (!emailMap.isEmpty()) {
                            // Already loaded
                            return items;
                        }

                        Activity activity = getLiveActivity();
                        if (activity == null) {
                            LOG.error("refreshItems no activity");
                            return items;
                        }

                        ContentResolver cr = activity.getContentResolver();
                        if (cr == null) {
                            LOG.error("refreshItems no contentResolver");
                            return items;
                        }

                        Cursor c1 = null;
                        try {
                            // A query that throws is logged and leaves c1 null, which ends the
                            // task with an empty result.
                            c1 = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                        } catch (Exception e) {
                            LOG.error("refreshItems", e);
                            e.printStackTrace();
                        }

                        if (c1 == null) {
                            LOG.error("refreshItems no cursor");
                            return items;
                        }

                        if (c1.getCount() > 0) {

                            while (c1.moveToNext()) {

                                String id = c1.getString(c1.getColumnIndex(ContactsContract.Contacts._ID));

                                // Runs one email query per contact, with the contact id passed as
                                // a selection argument; a contact with several addresses yields
                                // one item per address.
                                Cursor c2 = cr.query(
                                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                        new String[]{id}, null);

                                while (c2 != null && c2.moveToNext()) {

                                    String name = c2.getString(c2.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                                    // Rows missing a display name or an address are skipped, which
                                    // keeps the NonNull fields of EmailItem filled.
                                    if (name == null) {
                                        continue;
                                    }

                                    String email = c2.getString(c2.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    if (email == null) {
                                        continue;
                                    }
                                    items.add(new EmailItem(name, email, false));
                                }


                                // Each per-contact cursor is closed before the loop moves to the
                                // next contact.
                                if (c2 != null) {
                                    c2.close();
                                }
                            }
                        }
                        c1.close();

                        return items;
                    }

                    @Override
                    protected void onComplete(@Nullable List<EmailItem> emailItems, boolean cancelled) {

                        // If the activity is gone, the list is left untouched and not refreshed.
                        if (getLiveActivity() == null) {
                            LOG.error("refreshItems no activity");
                            return;
                        }

                        if (emailItems != null) {
                            for (EmailItem item : emailItems) {
                                emailMap.put(item.email, item);
                            }
                        }

                        // Clear selected
                        for (EmailItem item : emailMap.values()) {
                            item.selected = false;
                        }

                        for (String email : StdCfgManager.getInstance().getAutoPostEmails()) {
                            EmailItem item = emailMap.get(email);
                            if (item != null) {
                                emailMap.remove(email);
                            }
                        }

                        items.clear();
                        // HashMap values come in no useful order, hence the sort that follows.
                        items.addAll(emailMap.values());

                        // Compares names uppercased in Locale.US, so case is ignored: "bob" and
                        // "Alice" become BOB and ALICE, and Alice sorts first. The casts hold only
                        // because the header has not yet been put back.
                        items.sortKeepDups(new Comparator<ListItem>() {
                            @Override
                            public int compare(@NonNull ListItem lhs, @NonNull ListItem rhs) {
                                EmailItem lhsN = (EmailItem) lhs;
                                EmailItem rhsN = (EmailItem) rhs;
                                return lhsN.name.toUpperCase(Locale.US).compareTo(rhsN.name.toUpperCase(Locale.US));
                            }
                        });
                        items.add(0, headerItem);

                        // A size of one means no contact rows survived, so the no-contacts row is
                        // shown instead; the resulting size of two also hides the header's
                        // progress bar.
                        if (items.size() == 1) {
                            items.add(noContactsItem);
                        }

                        updateListState();
                    }

                };
                task.start();
            }
        });

        // Refreshes the list with the items present now, which may be only the header while the
        // permission request or the task is still pending.
        updateListState();
    }

    /**
     * Formats the email_added string with the address and shows it in a snackbar tied to the
     * fragment's root view.
     */
    private void showEmailAddedMessage(@NonNull String email) {
        final View container = getView();
        String s = String.format(getStringRes(R.string.email_added), email);
        SnackbarHelper.show(getHostActivity(), container, s, null, null);
    }

    //
    // ListFragment
    //

    @Override
    protected
    @NonNull
    StdRecyclerView.ItemHolder createViewHolder(@NonNull Context context, @NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v;
        // Email rows are UIItemAction views built in code at full width. An unknown type reports
        // an assertion and gets an empty View so binding can continue.
        switch (viewType) {

            case TYPE_HEADER:
                v = inflater.inflate(R.layout.ui_livetrack_email_selector_fragment_header, parent, false);
                return new StdRecyclerView.ItemHolder(v, null);

            case TYPE_EMAIL:
                v = new UIItemAction(context);
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                v.setBackgroundResource(R.drawable.uiitem_selector);
                return new StdRecyclerView.ItemHolder(v, null);

            case TYPE_NO_CONTACTS:
                v = inflater.inflate(R.layout.ui_livetrack_email_selector_fragment_no_contacts, parent, false);
                return new StdRecyclerView.ItemHolder(v, null);

            default:
                Log2.reportAssertion();
                return new StdRecyclerView.ItemHolder(new View(context), null);
        }
    }

    @Override
    protected void bindViewHolder(@NonNull StdRecyclerView.ItemHolder holder, final int position) {

        final ListItem item = items.get(position);

        // Position 0 is treated as the header, which loadContacts keeps at that index.
        if (position == 0) {

            // Header

            View v = holder.getContentView();

            final UIButton addButton = (UIButton) StdFragment.findView(v, R.id.ui_ltesf_add_email);
            // Disabled on each bind, so after a rebind the button stays off until the next valid
            // edit, even if newEmail still holds an address.
            addButton.setEnabled(false);
            addButton.setOnClickListener(addClickListener);

            final UIItemEditLine2 emailEditor = (UIItemEditLine2) StdFragment.findView(v, R.id.ui_ltesf_new_email_text);
            emailEditor.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
                @Override
                public void onEditTextChanged(@NonNull UIItemView item, @NonNull String newText) {
                    super.onEditTextChanged(item, newText);
                    // Only text that passes isValidEmail enables the button and is stored for
                    // addNewEmail.
                    if (Dialogs.isValidEmail(newText)) {
                        addButton.setEnabled(true);
                        newEmail = newText;
                    } else {
                        addButton.setEnabled(false);
                    }
                }
            });

            progressBar = (ProgressBar) StdFragment.findView(v, R.id.ui_ltesf_progress);
            // Only the header in the list means contacts are still loading.
            if (items.size() == 1) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }

        } else if (!(item instanceof NoContactsItem)) {

            // Contact
            final UIItemAction actionItem = (UIItemAction) holder.getContentView();
            // Any other row past the header is taken to be an EmailItem.
            final EmailItem emailItem = (EmailItem) item;

            actionItem.setTitleText(emailItem.name, false);
            // A recycled row may still show an earlier contact's address on its second line.
            actionItem.setLine2Text(null, false);
            // The address is shown as the second line only when it differs from the name, so a
            // contact whose display name is the address itself shows a single line.
            if (!emailItem.name.equals(emailItem.email)) {
                actionItem.setLine2Text(emailItem.email, false);
            }
            actionItem.setOnClickListener(new UIItemView.OnUIItemClickListener() {
                @Override
                public void onUIItemClick(@NonNull UIItemView clicked) {
                    // Writes the address to config before telling the host; a change to that
                    // setting makes the settings receiver reload the list.
                    addEmail(emailItem.email);
                    getListener().onEmailSelected();
                }
            });
        }
    }

    @Override
    protected boolean isDividerEnabled() {
        return true;
    }

    @Override
    protected int getDividerDrawableRes() {
        return R.drawable.uiitem_divider;
    }

    @Override
    protected
    @Nullable
    View getEmptyView() {
        StdTextView v = new StdTextView(getHostActivity());
        v.setText(R.string.NO_EMAIL_ADDRESSES);
        return v;
    }

    @Override
    protected int getPageSize() {
        return 0;
    }

    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected int getItemViewType(int position) {
        ListItem item = items.get(position);

        if (item == null) {
            Log2.reportAssertion();
            return 0;
        }

        return item.type;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.grey_5;
    }

    //
    // Android Lifecycle
    //

    private
    @Nullable
    ProgressBar progressBar;

    @Override
    public void onStart() {
        super.onStart();

        // Reloads on every start, so addresses added while stopped are filtered out on return.
        loadContacts();

        // The receiver is attached after the initial load is started and stays attached until
        // onStop.
        settingsListener.attach(getHostActivity());
    }

    @Override
    public void onStop() {
        super.onStop();

        DisplayUtils.hideKeyboard(getHostActivity());
        // Detaching stops reloads while the fragment is stopped.
        settingsListener.detach();
    }

    //
    // Internal
    //

    @Override
    protected
    @NonNull
    String getLogTag() {
        return TAG;
    }

}
