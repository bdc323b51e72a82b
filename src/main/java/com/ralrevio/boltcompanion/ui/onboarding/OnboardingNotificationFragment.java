/*
 * Shows an onboarding step that asks the host activity to allow notifications and then shows the
 * state of four runtime permissions. onCreateView binds the widgets into Views and wires the
 * allow, next and privacy-link actions. onResume then calls updatePermissionViews, which reads the
 * notificationsAllowed flag that the allow button sets. Until that flag is true, the allow group
 * is shown and next stays disabled; after that, the permission review group takes its place. The
 * host is reached through the Host interface, and a do-nothing Host is used when the activity does
 * not implement it.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemActionIcon;

import app.helpers.PermissionHelper;
import app.sensor.std.BoltSensor;
import app.log.Log2;

/**
 * Display onboarding Notifications screen.
 */
public class OnboardingNotificationFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCOnboardingNotificationRnnrFragment";

    @NonNull
    protected static OnboardingNotificationFragment newInstance(@NonNull String boltId) {
        // Puts the id into the fragment arguments under the key "boltId"; the caller must pass a
        // non-null id.
        OnboardingNotificationFragment fragment = new OnboardingNotificationFragment();
        Bundle bundle = new Bundle();
        bundle.putString("boltId", boltId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @NonNull
    public static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy-policy-cookie-restriction-mode";

    public interface Host {
        void onAllowClicked();

        void onNextClicked();

        @Nullable
        BoltDevice getBolt();
    }

    @NonNull
    private Host getHostListener() {
        // If getLiveActivity returns null or an activity that does not implement Host, the
        // instanceof test fails and the do-nothing branch below is used.
        Activity activity = getLiveActivity();
        if (activity instanceof Host) {
            return (Host) activity;
        } else {
            Log2.e(TAG, "getParent no parent");
            // This Host ignores both clicks and returns a null bolt, so callers never need a null
            // check on the listener itself.
            return new Host() {
                @Override
                public void onAllowClicked() {
                }

                @Override
                public void onNextClicked() {
                }

                @Nullable
                @Override
                public BoltDevice getBolt() {
                    return null;
                }
            };
        }
    }

    private static class Views {
        @NonNull
        private TextView descriptionText;
        @NonNull
        private TextView privacyText;
        @NonNull
        private UIButton allowButton;
        @NonNull
        private UIButton nextButton;

        @NonNull
        private Group allowGroup;
        @NonNull
        private Group permissionsGroup;

        @NonNull
        private UIItemActionIcon contactsItem;
        @NonNull
        private UIItemActionIcon phoneStateItem;
        @NonNull
        private UIItemActionIcon callLogItem;
        @NonNull
        private UIItemActionIcon smsItem;
    }

    @NonNull
    private final Views views = new Views();

    /**
     * Starts false for each new instance and is set to true only by the allow button.
     */
    private boolean notificationsAllowed = false;

    private void updatePermissionViews() {
        // Permissions are checked only after notifications were allowed, because the list of items
        // is hidden before then.
        if (notificationsAllowed) {
            boolean hasReadCallLog = PermissionHelper.hasPermissions(getHostActivity(), Manifest.permission.READ_CALL_LOG);
            boolean hasReadContacts = PermissionHelper.hasPermissions(getHostActivity(), Manifest.permission.READ_CONTACTS);
            boolean hasReadPhoneState = PermissionHelper.hasPermissions(getHostActivity(), Manifest.permission.READ_PHONE_STATE);
            boolean hasReceiveSMS = PermissionHelper.hasPermissions(getHostActivity(), Manifest.permission.RECEIVE_SMS);

            // Contacts
            views.contactsItem.setTitleText(hasReadContacts ? R.string.Contacts_Allowed : R.string.Contacts_Denied, false);
            views.contactsItem.setIconResource(hasReadContacts ? R.drawable.ic_check : R.drawable.ic_cancel);

            // Phone State
            views.phoneStateItem.setTitleText(hasReadPhoneState ? R.string.Phone_Calls_Allowed : R.string.Phone_Calls_Denied, false);
            views.phoneStateItem.setIconResource(hasReadPhoneState ? R.drawable.ic_check : R.drawable.ic_cancel);

            // Call Log
            views.callLogItem.setTitleText(hasReadCallLog ? R.string.Phone_Call_Logs_Allowed : R.string.Phone_Call_Logs_Denied, false);
            views.callLogItem.setIconResource(hasReadCallLog ? R.drawable.ic_check : R.drawable.ic_cancel);

            // SMS
            views.smsItem.setTitleText(hasReceiveSMS ? R.string.SMS_Allowed : R.string.SMS_Denied, false);
            views.smsItem.setIconResource(hasReceiveSMS ? R.drawable.ic_check : R.drawable.ic_cancel);
        }

        // The three lines below switch together: when the flag is false, the allow group is
        // visible, the review group is gone and next is disabled; when it is true, all three are
        // reversed.
        views.allowGroup.setVisibility(notificationsAllowed ? View.GONE : View.VISIBLE);
        views.permissionsGroup.setVisibility(notificationsAllowed ? View.VISIBLE : View.GONE);
        views.nextButton.setEnabled(notificationsAllowed);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.bc_onboarding_notifications_fragment, container, false);

        views.descriptionText = findView(root, R.id.ui_obn_text1);

        // Because the result of getBolt is stored as a BoltSensor, BoltDevice must be a BoltSensor
        // subtype. With a null bolt or a type of 3, the layout's default description stays; any
        // other type gets the alternate text.
        BoltSensor bolt = getHostListener().getBolt();
        if (bolt != null && bolt.getType() != 3) {
            views.descriptionText.setText(R.string.onboarding_notification_desc_elemnt);
        }

        views.allowButton = findView(root, R.id.ui_obn_allow_notifications_button);

        views.privacyText = findView(root, R.id.ui_obn_privacy_policy_text);

        views.nextButton = findView(root, R.id.ui_obn_next);

        views.allowGroup = findView(root, R.id.ui_obn_allow_notifications_group);
        views.permissionsGroup = findView(root, R.id.ui_obn_permissions_review_group);
        views.contactsItem = findView(root, R.id.ui_obn_permission_read_contacts);
        views.phoneStateItem = findView(root, R.id.ui_obn_permission_read_phone_state);
        views.callLogItem = findView(root, R.id.ui_obn_permission_read_call_log);
        views.smsItem = findView(root, R.id.ui_obn_permission_receive_sms);

        views.allowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the host is told, but the views are not refreshed here;
                // the review list only appears at the next onResume.
                notificationsAllowed = true;
                getHostListener().onAllowClicked();
            }
        });

        SpannableString text = new SpannableString(getStringRes(R.string.onboarding_rnnr_notifications_3));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL));
                startActivity(browserIntent);
            }
        };

        // Finds the span that covers the final sentence without its closing period. Example: for
        // the text "A. Privacy Policy." the length is 18, and searching back from index 16 finds
        // the period at 1. Adding 2 skips that period and the following space, so the span starts
        // at 3 and ends before the last character at 17, which covers "Privacy Policy".
        int lastCharacter = text.length();
        int secondPeriodIndex = text.toString().lastIndexOf(".", lastCharacter - 2) + 2;

        text.setSpan(clickableSpan, secondPeriodIndex, lastCharacter - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        views.privacyText.setText(text);
        // Without LinkMovementMethod, the TextView would not send taps to the ClickableSpan. The
        // highlight color sets the background shown while the link is pressed.
        views.privacyText.setMovementMethod(LinkMovementMethod.getInstance());
        views.privacyText.setHighlightColor(ContextCompat.getColor(getHostActivity(), R.color.wahoo_blue));

        views.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostListener().onNextClicked();
            }
        });

        // All four permission items are for display only: they are disabled and share a 24 dp icon
        // size.
        int iconSizeDp = 24;
        views.contactsItem.setIconSizeDp(iconSizeDp);
        views.contactsItem.setEnabled(false);

        views.phoneStateItem.setIconSizeDp(iconSizeDp);
        views.phoneStateItem.setEnabled(false);

        views.callLogItem.setIconSizeDp(iconSizeDp);
        views.callLogItem.setEnabled(false);

        views.smsItem.setIconSizeDp(iconSizeDp);
        views.smsItem.setEnabled(false);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing on each resume means permission changes made while the screen was away are
        // shown, and so is the flag set by the allow button.
        updatePermissionViews();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Nullable
    @Override
    protected String getScreenName() {
        return "Onboarding - Notifications";
    }
}
