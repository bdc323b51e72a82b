/*
 * Shows a profile tab for editing maximum heart rate, resting heart rate and the heart rate zone
 * boundaries, all read from and written to the StdCfgManager singleton. Each edit field copies its
 * text into a string buffer as the user types. Nothing is saved until the field loses focus, when
 * the buffer is parsed and compared with the stored value. A zone field's number, minus one,
 * becomes the ceiling of the zone below it. Every apply path ends in refreshViews, which redraws
 * all fields from config, so text that cannot be parsed is replaced by the saved value.
 */
package com.ralrevio.support.ui.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util2.TypeConverter;
import app.log.Log2;
import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import app.resources.HeartRateZone;

import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;

/**
 * Each constructor stores the context and then calls initViews, so every child item is found and
 * filled in before the view is first used.
 */
public class UIProfileTabLayout_HeartRateZones extends ConstraintLayout {

    @NonNull private static final String TAG = "UIProfileTabLayout_HeartRateZones";

    @NonNull private Context context;
    /**
     * Latest text typed in each field, kept by onEditTextChanged and parsed only when that field
     * loses focus. An empty string parses to null and is then discarded by a redraw.
     */
    @NonNull private String maxHrText = "";
    @NonNull private String restingHrText = "";
    @NonNull private String zone5Text = "";
    @NonNull private String zone4Text = "";
    @NonNull private String zone3Text = "";
    @NonNull private String zone2Text = "";

    /**
     * Set in initViews from the inflated layout; refreshViews dereferences all seven items without
     * null checks.
     */
    @Nullable private UIItemEditLine2 maxHrItem;
    @Nullable private UIItemEditLine2 restingHrItem;
    @Nullable private UIZoneItem zone5Item;
    @Nullable private UIZoneItem zone4Item;
    @Nullable private UIZoneItem zone3Item;
    @Nullable private UIZoneItem zone2Item;
    @Nullable private UIZoneItem zone1Item;

    /**
     * Optional callback, run only after the user confirms the auto-calculate dialog.
     */
    @Nullable private AutoCalculateListener autoCalculateListener;

    public interface AutoCalculateListener {
        void onAutoCalculate();
    }

    public UIProfileTabLayout_HeartRateZones(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }

    public UIProfileTabLayout_HeartRateZones(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    public UIProfileTabLayout_HeartRateZones(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);
    }

    /**
     * Inflates the layout into this view, then wires each field. The final refreshViews(false)
     * must come after every findViewById, because it uses all the items.
     */
    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_profile_fragment_hr_zones, this, true);
        setBackgroundResource(R.color.white);

        this.context.getResources();

        maxHrItem = (UIItemEditLine2) findViewById(R.id.bc_ptf_hrzones_max);
        maxHrItem.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange Max HR hasFocus=" + hasFocus);
                if (!hasFocus) {
                    // Leaving the field is the only point at which a typed max HR is parsed and
                    // saved.
                    applyMaxHr();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String text) {
                // Only buffers the text; config is not changed while the user is still typing.
                maxHrText = text;
            }
        });

        restingHrItem = (UIItemEditLine2) findViewById(R.id.bc_ptf_hrzones_resting);
        restingHrItem.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange Resting HR hasFocus=" + hasFocus);
                if (!hasFocus) {
                    applyRestingHr();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String text) {
                restingHrText = text;
            }
        });

        TextView zonesResetItem = (TextView) findViewById(R.id.bc_ptf_hrzones_auto);
        zonesResetItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetZonesDialog();
            }
        });

        // A zone field sets the ceiling of the zone below it. For example, typing 160 in zone 5
        // makes the zone 4 ceiling 159.
        zone5Item = (UIZoneItem) findViewById(R.id.bc_ptf_hrzones_5_peak);
        zone5Item.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange Zone5 hasFocus=" + hasFocus);
                if (!hasFocus) {
                    checkZoneCeiling(ProfileSettingKey.HR_ZONE_4_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String text) {
                zone5Text = text;
            }
        });

        zone4Item = (UIZoneItem) findViewById(R.id.bc_ptf_hrzones_4_hard);
        zone4Item.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange Zone4 hasFocus=" + hasFocus);
                if (!hasFocus) {
                    checkZoneCeiling(ProfileSettingKey.HR_ZONE_3_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String text) {
                zone4Text = text;
            }
        });

        zone3Item = (UIZoneItem) findViewById(R.id.bc_ptf_hrzones_3_cardio);
        zone3Item.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange Zone3 hasFocus=" + hasFocus);
                if (!hasFocus) {
                    checkZoneCeiling(ProfileSettingKey.HR_ZONE_2_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String text) {
                zone3Text = text;
            }
        });

        zone2Item = (UIZoneItem) findViewById(R.id.bc_ptf_hrzones_2_fat_burn);
        zone2Item.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItem, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange Zone2 hasFocus=" + hasFocus);
                if (!hasFocus) {
                    checkZoneCeiling(ProfileSettingKey.HR_ZONE_1_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItem, @NonNull String text) {
                zone2Text = text;
            }
        });

        // Zone 1 gets no listener: its lower limit is fixed at 0 and its upper limit follows from
        // the zone 2 field.
        zone1Item = (UIZoneItem) findViewById(R.id.bc_ptf_hrzones_1_easy);

        refreshViews(false);
    }

    private void showResetZonesDialog() {
        final StdCfgManager config = StdCfgManager.getInstance();
        // The stored date of birth is turned into an age in whole years and inserted into the
        // confirmation text.
        String msg = String.format(context.getResources().getString(R.string.reset_all_hr_zones), config.getDob().ageInYears());
        Dialogs.showConfirmDialog(context, 0, R.string.auto_calc, msg, R.string.Yes, R.string.Cancel, new Dialogs.ButtonCallback() {
            @Override
            public void onPositive() {
                // Only the positive button has a handler here. The values are recomputed from age,
                // and then the listener, if one is set, is told.
                config.resetUserHrFromAgeExcludeResting();
                if (autoCalculateListener != null) {
                    autoCalculateListener.onAutoCalculate();
                }
            }
        });
    }

    /**
     * Reads the buffer of the zone above the given ceiling. If it does not parse, the view is
     * redrawn. If it equals the stored ceiling plus one, nothing is written. Otherwise the ceiling
     * is saved as the number minus one. Example: zone 3 text "140" with a stored HR_ZONE_2_CEIL of
     * 139 returns early, while "145" saves 144.
     */
    private void checkZoneCeiling(@NonNull ProfileSettingKey sk) {
        final StdCfgManager config = StdCfgManager.getInstance();

        final Integer i;
        switch (sk) {
            case HR_ZONE_1_CEIL:
                i = TypeConverter.parseIntegerOrNull(zone2Text);
                if (i == null) {
                    refreshViews(true);
                    return;
                }
                // The stored value is cast to int before being compared with the parsed number
                // minus one.
                if ((int) config.getUserValue(sk) == i - 1) {
                    return;
                }
                break;
            case HR_ZONE_2_CEIL:
                i = TypeConverter.parseIntegerOrNull(zone3Text);
                if (i == null) {
                    refreshViews(true);
                    return;
                }
                if ((int) config.getUserValue(sk) == i - 1) {
                    return;
                }
                break;
            case HR_ZONE_3_CEIL:
                i = TypeConverter.parseIntegerOrNull(zone4Text);
                if (i == null) {
                    refreshViews(true);
                    return;
                }
                if ((int) config.getUserValue(sk) == i - 1) {
                    return;
                }
                break;
            case HR_ZONE_4_CEIL:
                i = TypeConverter.parseIntegerOrNull(zone5Text);
                if (i == null) {
                    refreshViews(true);
                    return;
                }
                if ((int) config.getUserValue(sk) == i - 1) {
                    return;
                }
                break;
            // Only the four ceiling keys from the focus listeners are expected; any other key is
            // reported and nothing changes.
            default:
                Log2.reportAssertion("Invalid HR ceiling " + sk);
                return;
        }

        // After saving, the redraw shows whatever config now holds for every zone.
        config.fixHrCeilings(sk, (i - 1), null);
        refreshViews(true);
    }

    /**
     * The max HR line shows config.getHrMax(), so entering the shown value again writes nothing.
     * This also stops a repeat call with unchanged text from reopening the dialog.
     */
    private void applyMaxHr() {
        final StdCfgManager config = StdCfgManager.getInstance();

        Integer i = TypeConverter.parseIntegerOrNull(maxHrText);
        if (i == null) {
            refreshViews(true);
            return;
        }

        if (config.getHrMax() == i) {
            return;
        }

        ProfileSettingKey sk = ProfileSettingKey.HR_MAX;
        // The new max is saved before the dialog opens. Answering No keeps the new max with the
        // old zones; answering Yes rebuilds the zones from it.
        config.setUserValue(sk, i, null);

        Dialogs.showConfirmDialog(context, 0, R.string.you_have_changed_max_hr, null, R.string.Yes, R.string.No, new Dialogs.ButtonCallback() {
            @Override
            public void onPositive() {
                maxHrItem.clearFocus();
                config.resetHrZonesFromMax();
                refreshViews(true);
            }
        });

        // This redraw and the focus and keyboard handling run at once, while the dialog is still
        // open. The positive callback redraws again after the reset.
        refreshViews(true);
        maxHrItem.clearFocus();
        DisplayUtils.hideKeyboardForView(maxHrItem); // Hide keyboard
    }

    /**
     * The resting line shows config.getHrAtRest(). An equal value is not written again, and
     * unparseable text is reset by the redraw.
     */
    private void applyRestingHr() {
        final StdCfgManager config = StdCfgManager.getInstance();

        Integer i = TypeConverter.parseIntegerOrNull(restingHrText);
        if (i == null) {
            refreshViews(true);
            return;
        }

        if (config.getHrAtRest() == i) {
            return;
        }

        // Unlike max HR, a new resting value opens no dialog and leaves the zones untouched here.
        config.setHrAtRest(i);

        refreshViews(true);
        restingHrItem.clearFocus();
        DisplayUtils.hideKeyboardForView(restingHrItem); // Hide keyboard
    }

    /**
     * Redraws every field from config, throwing away unsaved text. The zone array must have at
     * least five entries. Each lower limit is shown as the previous bound plus one, so a zone
     * whose lower bound is 119 shows 120 and the ranges do not overlap. Max and resting values are
     * rounded, so 185.6 appears as 186.
     */
    public void refreshViews(boolean animated) {
        final StdCfgManager config = StdCfgManager.getInstance();

        final HeartRateZone[] zones = config.getHrZonesForDisplay();

        maxHrItem.setLine2Text("" + Math.round(config.getHrMax()), animated);
        restingHrItem.setLine2Text("" + Math.round(config.getHrAtRest()), animated);

        // Zone 1 always starts at 0, so its lower limit is not editable.
        zone1Item.makeLowerLimitReadOnly();

        zone1Item.setLowerLimitText("0", animated);
        zone1Item.setUpperLimitText("" + zones[0].getUpperBound(), animated);

        zone2Item.setLowerLimitText("" + (zones[1].getLowerBound() + 1), animated);
        zone2Item.setUpperLimitText("" + zones[1].getUpperBound(), animated);

        zone3Item.setLowerLimitText("" + (zones[2].getLowerBound() + 1), animated);
        zone3Item.setUpperLimitText("" + zones[2].getUpperBound(), animated);
        
        zone4Item.setLowerLimitText("" + (zones[3].getLowerBound() + 1), animated);
        zone4Item.setUpperLimitText("" + zones[3].getUpperBound(), animated);

        zone5Item.setLowerLimitText("" + (zones[4].getLowerBound() + 1), animated);
        // The top zone has no upper bound and always shows an infinity sign.
        zone5Item.setUpperLimit("∞");
    }

    /**
     * Passing null removes the callback, and auto-calculate then only updates config.
     */
    public void setAutoCalculateListener(@Nullable AutoCalculateListener autoCalculateListener) {
        this.autoCalculateListener = autoCalculateListener;
    }
}
