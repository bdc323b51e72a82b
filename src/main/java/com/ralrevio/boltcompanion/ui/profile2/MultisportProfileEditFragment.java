/*
 * Edits a profile that groups several leg profiles under one shared PMS cfg: an existing one, or a
 * new one when the profile id argument is -1. onCreate loads or builds the cfg, onCreateView wires
 * the name line, switches, leg list and buttons, and refreshViews redraws them from the cfg. Edits
 * first go into pending fields, and commitPendingValues writes them through StdCfgManager at once
 * for an existing profile, while a new profile is stored only by addPmsCfg when the OK menu item
 * is chosen. Between onStart and onStop a cfg-change receiver schedules a debounced refresh, and
 * navigation goes out through the host activity's Parent interface.
 */
package com.ralrevio.boltcompanion.ui.profile2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.bolt.transfer.BoltDeviceApi;
import app.config2.StdCfgManager;
import app.ui.profile.list.MultisportProfileListHelper;
import app.ui.profile.list.ProfileListItemView;
import app.util2.SafeList;
import app.env.NamedHandler;
import app.log.Log2;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltConfigManager;
import com.ralrevio.crux.codecs.bolt.CruxBoltPmsCfg;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemHeaderDetailIcon;
import com.ralrevio.support.ui.common.UIItemSwitchLine2;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.StdRecyclerView;

import java.util.List;

public class MultisportProfileEditFragment extends StdFragment {

    /**
     * Navigation callbacks the hosting activity must implement; each one is reached only through
     * getParent.
     */
    public interface Parent {

        void showAddLegFragment();

        void showMultisportTutorial();

        void showSingleLegProfile(int profileId);

        void closeProfileEditFragment();
    }

    @NonNull
    private Parent getParent() {
        // Returns the activity as Parent when it implements it, otherwise a fresh stub whose
        // methods only log an error, so callers never get null and need no checks.
        final Activity parent = getLiveActivity();
        if (parent instanceof Parent) return (Parent) parent;
        Log2.error(TAG, "getParent no parent");
        return new Parent() {
            public void showAddLegFragment() {
                Log2.error(TAG, "getParent showAddLegFragment was hit, but the activity should implement BCProfileEditMultisportFragment.Parent");
            }

            public void showMultisportTutorial() {
                Log2.error(TAG, "getParent showMultisportTutorial was hit, but the activity should implement BCProfileEditMultisportFragment.Parent");
            }

            public void showSingleLegProfile(int profileId) {
                Log2.error(TAG, "getParent showSingleLegProfile was hit, but the activity should implement BCProfileEditMultisportFragment.Parent");
            }

            public void closeProfileEditFragment() {
                Log2.error(TAG, "getParent closeProfileEditMultiSportFragment was hit, but the activity should implement BCProfileEditMultisportFragment.Parent");
            }
        };
    }

    // True when there are exactly three legs with workout types 26, 0 and 1, in that order.
    private boolean hasStandardLegs() {
        // Workout types are looked up per leg through StdCfgManager rather than read from the cfg,
        // in the cfg's leg order.
        final SafeList<Integer> threeLegWorkoutTypes = new SafeList<>();
        final CruxBoltPmsCfg pmsCfg = mnmsCfg;
        for (int profileId : pmsCfg.getProfileIds(false)) {
            threeLegWorkoutTypes.add(StdCfgManager.getInstance().getWorkoutType(mBoltId, profileId));
        }
        // Order matters as well as count: types 26, 0, 1 pass, while 0, 26, 1 or a fourth leg
        // fail.
        if (threeLegWorkoutTypes.size() != 3) return false;
        return threeLegWorkoutTypes.get(0) == 26
                && threeLegWorkoutTypes.get(1) == 0
                && threeLegWorkoutTypes.get(2) == 1;
    }

    /**
     * Flipping the flag and redrawing swaps the legs header detail between EDIT and DONE and
     * passes the new mode to the list helper.
     */
    private void toggleEditLegs() {
        Log2.verbose(TAG, "onEditLegsClicked");
        mEditingLegs = !mEditingLegs;
        refreshViews();
    }

    /**
     * Returns early until onPrepareOptionsMenu has stored the item. Save needs at least two legs
     * and a non-empty pending name: two legs named "Tri" enable it, while two legs with an empty
     * name disable it.
     */
    private void updateSaveMenuItem() {
        if (mOkMenuItem == null) return;
        final boolean enable = mnmsCfg.getProfileIds(false).size() >= 2 &&
                mPendingName != null &&
                !mPendingName.isEmpty();
        mOkMenuItem.setEnabled(enable);
        // The icon alpha goes with the enabled state, 255 when enabled and 64 when not, so the
        // disabled item also looks dimmed.
        mOkMenuItem.getIcon().setAlpha(enable ? 255 : 64);
    }

    /**
     * Redraws every section from mnmsCfg; it reads the views found in onCreateView, so it only
     * works once the view has been created.
     */
    private void refreshViews() {
        // Update profile name.
        if (mPendingName == null && !mIsNewProfile) {
            // The stored name is shown only while no edit is pending and the profile exists, so
            // text being typed is not overwritten by a refresh.
            mViews.mNameLine.setLine2Text(BoltConfigManager.getInstance6().getProfileName(mBoltId, mProfileId), false);
        }

        // Update auto-transitions
        mViews.mAutoTransitionsSwitch.setCheckedNoCallback(mnmsCfg.isAutoTransitionsEnabled());

        // Update leg list.
        mProfileListAdapter.refresh(mBoltId, mEditingLegs);

        // Adjust values depending on MNMS type.
        if (mnmsCfg.getPmsCfgType() == 255) {
            // update [+ add leg] button visibility
            final int numProfiles = mnmsCfg.getProfileIds(false).size();
            // The add-leg row stays while fewer than ten legs exist: nine legs show it, ten hide
            // it.
            mViews.mAddLegLayout.setVisibility(numProfiles < 10 ? View.VISIBLE : View.GONE);

            // update transitions checkbox.
            mViews.mRecordTransitionsSwitch.setCheckedNoCallback(mnmsCfg.isTransitionSessionsEnabled());

            // update edit
            mViews.mLegsHeader.setDetailValue(numProfiles > 0 ? (mEditingLegs ? R.string.DONE : R.string.EDIT) : "", false);

            // if no legs, should not be in edit legs mode.
            if (numProfiles == 0) mEditingLegs = false;
        }
    }

    /**
     * Clearing every queued callback before posting means a burst of cfg changes within 300 ms
     * leads to one refresh rather than one per change.
     */
    private void scheduleRefresh() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            public void run() {
                refreshViews();
            }
        }, 300);
    }

    /**
     * Serves as the log tag, the handler name and the getLogTag result.
     */
    @NonNull
    public static final String TAG = "BCProfileEditMultisportFragment";

    static final boolean $assertionsDisabled$ = false;

    /**
     * Holds the views found in onCreateView; the fields stay unset until then, despite their
     * annotations.
     */
    private static class ProfileViews {
        @NonNull
        private UIItemEditLine2 mNameLine;

        @NonNull
        private UIItemSwitchLine2 mAutoTransitionsSwitch;

        @NonNull
        public LinearLayout mAddLegLayout;

        @NonNull
        public UIButton mAddLegButton;

        @NonNull
        private UIItemHeaderDetailIcon mLegsHeader;

        @NonNull
        private UIItemSwitchLine2 mRecordTransitionsSwitch;

        @NonNull
        private UIButton mResetButton;

        @NonNull
        private UIButton mTutorialButton;
    }

    @NonNull
    private final ProfileViews mViews = new ProfileViews();

    @NonNull
    private final NamedHandler mHandler = new NamedHandler(TAG);

    @NonNull
    private final MultisportProfileListHelper mProfileListAdapter = new MultisportProfileListHelper();

    /**
     * Falls back to 65535 when the argument is absent; -1 marks a profile that does not exist yet.
     */
    private int mProfileId = 65535;

    @NonNull
    private String mBoltId = "";

    /**
     * Name typed but not yet stored; null means no pending edit, and for a new profile it becomes
     * the name passed to addPmsCfg.
     */
    @Nullable
    private String mPendingName = null;

    /**
     * The cfg being edited, shared with the leg list helper and changed in place by leg add,
     * delete and the switches; assigned in onCreate only after loading succeeds.
     */
    @NonNull
    private CruxBoltPmsCfg mnmsCfg;

    /**
     * Null means no pending change; commitPendingValues applies the value and resets it to null.
     */
    @Nullable
    private Boolean mPendingAutoTransitions = null;

    @Nullable
    private Boolean mPendingTransitionSessions = null;

    // Set when the leg list changed and the cfg still has to be saved.
    private boolean mHasPendingChanges = false;

    /**
     * Captured in onPrepareOptionsMenu; stays null when the options menu is never prepared, as for
     * cfg types other than 255.
     */
    @Nullable
    private MenuItem mOkMenuItem;

    private boolean mEditingLegs = false;

    private boolean mIsNewProfile = false;

    /**
     * The argument keys written here are the ones onCreate reads back.
     */
    @NonNull
    public static MultisportProfileEditFragment newInstance(@NonNull String boltId, int profileId) {
        MultisportProfileEditFragment fragment = new MultisportProfileEditFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putInt("profileIdToEdit", profileId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends the chosen profile with its current workout type. For an existing profile the commit
     * saves the cfg at once; for a new one the leg stays only in mnmsCfg until OK.
     */
    public void addLeg(int profileId) {
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        int workoutType = cfgManager.getWorkoutType(mBoltId, profileId);
        mnmsCfg.addProfileId(profileId, workoutType);
        mHasPendingChanges = true;
        commitPendingValues();
        refreshViews();
    }

    /**
     * A new profile only copies the transition-sessions choice into mnmsCfg; name, auto
     * transitions and leg changes stay pending for addPmsCfg. An existing profile writes each
     * pending value, so one pass may call setAppPmsCfg up to three times.
     */
    protected void commitPendingValues() {
        Log2.verbose(TAG, "checkCommitPendingValues");
        if (mIsNewProfile) {
            if (mPendingTransitionSessions != null) {
                mnmsCfg.setTransitionSessionsEnabled(mPendingTransitionSessions);
                mPendingTransitionSessions = null;
            }
            return;
        }
        final StdCfgManager cfgManager = StdCfgManager.getInstance();
        // An empty pending name is neither written nor cleared, so it keeps the save item
        // disabled.
        if (mPendingName != null && !mPendingName.isEmpty()) {
            StdCfgManager.getInstance().setProfileName(mBoltId, mProfileId, mPendingName);
            mPendingName = null;
        }
        if (mPendingAutoTransitions != null) {
            mnmsCfg.setAutoTransitionsEnabled(mPendingAutoTransitions);
            cfgManager.setAppPmsCfg(mBoltId, mProfileId, mnmsCfg);
            mPendingAutoTransitions = null;
        }
        if (mPendingTransitionSessions != null) {
            mnmsCfg.setTransitionSessionsEnabled(mPendingTransitionSessions);
            cfgManager.setAppPmsCfg(mBoltId, mProfileId, mnmsCfg);
            mPendingTransitionSessions = null;
        }
        if (mHasPendingChanges) {
            cfgManager.setAppPmsCfg(mBoltId, mProfileId, mnmsCfg);
            mHasPendingChanges = false;
        }
    }

    /**
     * A missing boltId or an unloadable cfg closes the fragment through the parent and returns
     * before mnmsCfg is set.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log2.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Bundle args = getArgumentsOrNew();
        String boltId = args.getString("boltId");
        if (boltId == null) {
            Log2.verbose(TAG, "no boltId");
            getParent().closeProfileEditFragment();
            return;
        }
        mBoltId = boltId;
        mProfileId = args.getInt("profileIdToEdit", 65535);
        mIsNewProfile = mProfileId == -1;

        CruxBoltPmsCfg tempCfg;
        if (mIsNewProfile) {
            // A new profile starts as type 255 with transition sessions recorded and automatic
            // transitions off.
            tempCfg = new CruxBoltPmsCfg(255);
            tempCfg.setTransitionSessionsEnabled(true);
            tempCfg.setAutoTransitionsEnabled(false);
        } else {
            tempCfg = StdCfgManager.getInstance().getPmsCfg(mBoltId, mProfileId);
        }

        if (tempCfg == null) {
            Log2.verbose(TAG, "no CruxBoltCmsCfg");
            this.getParent().closeProfileEditFragment();
            return;
        }

        // Only type 255 cfgs get the options menu, and with it the OK item.
        if (tempCfg.getPmsCfgType() == 255) setHasOptionsMenu(true);

        mnmsCfg = tempCfg;

        Log2.verbose(TAG, "onCreate", mBoltId, mProfileId);
    }

    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A new profile is named with the default string and that name is made pending, so save
        // can enable without the user typing.
        View rv = inflater.inflate(R.layout.bc_rnnr_edit_profile_multi_sport_fragment, container, false);
        mViews.mNameLine = findView(rv, R.id.bcrepms_name);
        String name = StdCfgManager.getInstance().getProfileName(mBoltId, mProfileId);
        boolean transitionSessionsEnabled = mnmsCfg.isTransitionSessionsEnabled();
        if (mIsNewProfile) {
            name = getStringRes(R.string.Multisport);
            applyAppBarTitle(name);
            mPendingName = name;
        }
        mViews.mNameLine.setLine2Text(name, false);
        mViews.mNameLine.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            public void onEditFocusChanged(@NonNull UIItemView view, boolean gotFocus) {
                Log2.verbose(TAG, "onFocusChange", Boolean.valueOf(gotFocus));
                // Losing focus is what stores an edited name for an existing profile.
                if (!gotFocus) commitPendingValues();
            }

            public void onEditTextChanged(@NonNull UIItemView view, @NonNull String text) {
                Log2.verbose(TAG, "onTextChanged", text);
                mPendingName = text;
                // New profiles recheck the save item on every keystroke, since an emptied name
                // must disable it.
                if (mIsNewProfile) updateSaveMenuItem();
            }
        });
        mViews.mAutoTransitionsSwitch = findView(rv, R.id.bcrepms_automatic_transitions);
        mViews.mRecordTransitionsSwitch = findView(rv, R.id.bcrepms_record_transitions);
        // The automatic-transitions switch is offered only for the three-leg 26, 0, 1 layout; any
        // other leg set hides it.
        if (hasStandardLegs()) {
            mViews.mAutoTransitionsSwitch.setCheckedNoCallback(mnmsCfg.isAutoTransitionsEnabled());
            mViews.mAutoTransitionsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                public void onCheckedChanged(@NonNull UIItemView view, boolean isChecked) {
                    mPendingAutoTransitions = isChecked;
                    commitPendingValues();
                }
            });
        } else {
            mViews.mAutoTransitionsSwitch.setVisibility(View.GONE);
        }
        mViews.mAddLegLayout = findView(rv, R.id.bcrepms_add_leg_layout);
        mViews.mAddLegButton = findView(rv, R.id.bcrepms_add_leg);
        mViews.mAddLegButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getParent().showAddLegFragment();
            }
        });
        StdRecyclerView recyclerView = findView(rv, R.id.bcrepms_profile_list);

        // The helper is given mnmsCfg itself, and the move callback below only marks the cfg
        // changed and saves it.
        mProfileListAdapter.attach(recyclerView, mnmsCfg, new ProfileListItemView.Listener() {
            public void onItemClick(@Nullable String boltId, int profileId) {
                Log2.verbose(TAG, "onProfileClicked");
                getParent().showSingleLegProfile(profileId);
            }

            public void onItemDelete(@Nullable String boltId, final int profileId) {
                Log2.verbose(MultisportProfileEditFragment.this.getLogTag(), "onDeleteProfileClicked", boltId, profileId);
                // Ids are captured at click time; the confirmed deletion looks up the leg's index
                // in this list.
                final List<Integer> profileIds = mnmsCfg.getProfileIds(false);
                Activity hostActivity = MultisportProfileEditFragment.this.getHostActivity();
                // An existing profile must keep at least two legs, so with two legs the integrity
                // dialog shows and with three the confirm dialog does; a new profile may remove
                // legs down to none.
                if (!mIsNewProfile && profileIds.size() <= 2) {
                    Log2.warn(MultisportProfileEditFragment.this.getLogTag(), "onDeleteProfileClicked - attempted to remove a sub-profile, but at least 2 is required.");
                    Dialogs.showOkDialog(hostActivity, 0, 0, R.string.rnnr_multisport_profile_leg_integrity);
                    return;
                }
                Dialogs.showOkCancelDialog(hostActivity, 0, R.string.rnnr_multisport_profile_remove_leg, R.string.rnnr_multisport_profile_remove_leg_description, new Dialogs.ButtonCallback() {
                    protected void onPositive() {
                        Log2.verbose(MultisportProfileEditFragment.this.getLogTag(), "onDeleteProfileClicked onConfirmation - removing profile with id ", Integer.valueOf(profileId));
                        mnmsCfg.removeProfileAt(profileIds.indexOf(profileId));
                        mHasPendingChanges = true;
                        commitPendingValues();
                        refreshViews();
                        // Rechecks save, which turns off once fewer than two legs remain.
                        updateSaveMenuItem();
                    }
                });
            }

            public void onProfileMoved(int profileIdToMove) {
                mHasPendingChanges = true;
                commitPendingValues();
                refreshViews();
            }
        });
        mProfileListAdapter.setShowDivider(true);
        mViews.mLegsHeader = findView(rv, R.id.bcrepms_legs_header);
        mViews.mLegsHeader.setIconVisible(true);
        mViews.mResetButton = findView(rv, R.id.bcrepms_reset_to_defaults);
        mViews.mTutorialButton = findView(rv, R.id.bcrepms_multisport_tutorial);
        // Type 255 gets editable legs and the record-transitions switch with reset and tutorial
        // hidden; any other type gets reset and tutorial instead.
        if (mnmsCfg.getPmsCfgType() == 255) {
            mViews.mLegsHeader.setDetailValue(R.string.Edit, false);
            mViews.mLegsHeader.setOnDetailClickListener(new UIItemView.OnDetailClickListener() {
                public void onDetailClick(@NonNull UIItemView view) {
                    toggleEditLegs();
                }
            });
            mViews.mResetButton.setVisibility(View.GONE);
            mViews.mTutorialButton.setVisibility(View.GONE);

            mViews.mRecordTransitionsSwitch.setVisibility(View.VISIBLE);
            // Uses the value read at the top of this method, without triggering the listener.
            mViews.mRecordTransitionsSwitch.setCheckedNoCallback(transitionSessionsEnabled);
            mViews.mRecordTransitionsSwitch.setOnCheckedChangedListener(new UIItemView.OnCheckedChangedListener() {
                public void onCheckedChanged(@NonNull UIItemView view, boolean isChecked) {
                    mPendingTransitionSessions = isChecked;
                    commitPendingValues();
                }
            });
        } else {

            // Setup reset action.
            mViews.mResetButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log2.verbose(TAG, ">> UserRequest confirm in resetToDefaults onClick");

                    Dialogs.showOkCancelDialog(
                            getHostActivity(),
                            0,
                            R.string.calib_reset_dlg_pos,
                            R.string.are_you_sure, new Dialogs.ButtonCallback() {
                                protected void onPositive() {
                                    Log2.verbose(TAG, "<< UserRequest onConfirmation in resetToDefaults onClick");

                                    // The app profile is reset, then the cfg held in this fragment
                                    // is written back for the same profile.
                                    StdCfgManager.getInstance().resetAppProfile(mBoltId, mProfileId);
                                    StdCfgManager.getInstance().setAppPmsCfg(mBoltId, mProfileId, mnmsCfg);
                                }
                            });
                }
            });

            // Setup tutorial action.
            mViews.mTutorialButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getParent().showMultisportTutorial();
                }
            });
        }
        return rv;
    }

    /**
     * OK stores a new profile with the pending name and cfg; for an existing profile it does
     * nothing, since edits were already committed, and is still consumed.
     */
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bc_pena_ok: {
                if (mIsNewProfile) {
                    if (mPendingName == null) {
                        Log2.warn(TAG, "onOptionsItemSelected - mPendingName requires a non-null value.");
                    }
                    StdCfgManager.getInstance().addPmsCfg(mBoltId, mPendingName, mnmsCfg);
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Capturing the item here lets updateSaveMenuItem run at once and later from edits.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mOkMenuItem = menu.findItem(R.id.bc_pena_ok);
        updateSaveMenuItem();
    }

    @NonNull
    private final BoltCfgManager.CfgChangeReceiver boltCfgListener = new BoltCfgManager.CfgChangeReceiver() {
        protected void onBoltCfgChanged(@Nullable String boltId, int profileId,
                                        @NonNull BoltDeviceApi.DeviceSetting deviceSetting,
                                        @Nullable String encodedValue) {
            // Changes to other devices or profiles are ignored.
            if (!mBoltId.equals(boltId) || mProfileId != profileId) {
                Log2.verbose(TAG, "onBoltCfgChanged not mine", boltId, profileId);
                return;
            }

            // 2 is the app-profile scope
            if (BoltCfgManager.getProfileScope(deviceSetting) != 2) {
                Log2.verbose(TAG, "onBoltCfgChanged not APP_PROFILE", boltId, profileId);
                return;
            }
            Log2.verbose(TAG, "<< BCCfgManager onBoltCfgChanged", deviceSetting);
            // Redraws through the debounced path instead of calling refreshViews directly.
            scheduleRefresh();
        }
    };

    /**
     * Redraws on resume so legs added or edited on other screens appear.
     */
    public void onResume() {
        super.onResume();
        refreshViews();
    }

    public void onStart() {
        super.onStart();
        boltCfgListener.attach(getHostActivity());
    }

    /**
     * Stops listening before the final commit; pending edits are flushed when leaving, and the OK
     * icon is set back to full alpha.
     */
    public void onStop() {
        super.onStop();
        boltCfgListener.detach();
        commitPendingValues();
        if (mOkMenuItem != null) {
            mOkMenuItem.getIcon().setAlpha(255);
        }
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }
}
