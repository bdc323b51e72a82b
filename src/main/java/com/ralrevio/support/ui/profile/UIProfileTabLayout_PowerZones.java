/*
 * Shows and edits the stored power-zone settings: an FTP field, a choice of six, seven or eight
 * zones, an auto-calculate button and up to eight zone rows. All values live in the StdCfgManager
 * singleton. Text-changed callbacks only cache the typed text in string fields, and focus-loss
 * callbacks parse that text and write it to the config. After each write, updateZones redraws
 * every row from cfg.getPwrZonesForDisplay(). Auto-calculate asks for confirmation, resets the
 * zones from the FTP, redraws, and then tells the optional AutoCalculateListener.
 */
package com.ralrevio.support.ui.profile;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.log.Log2;
import app.util.DisplayUtils;
import app.util2.TypeConverter;
import app.config2.ProfileSettingKey;
import app.config2.StdCfgManager;
import com.ralrevio.boltcompanion.R;
import app.resources.PowerZone;

import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemVerticalDropdown;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.List;

public class UIProfileTabLayout_PowerZones extends ConstraintLayout {
    /** Notified after the power zones have been recalculated from the FTP. */
    public interface AutoCalculateListener {
        void onAutoCalculate();
    }

    @NonNull private static final String TAG = "UIProfileTabLayout_PowerZones";

    /**
     * Set through setAutoCalculateListener; while null, a confirmed auto-calculation redraws the
     * zones but notifies no one.
     */
    @Nullable private AutoCalculateListener autoCalculateListener;

    @Nullable private TextView autoButton;
    /**
     * Rows for zones 1 to 8, found in initViews; updateZones writes to all eight, so they must be
     * looked up before its first call.
     */
    private UIZoneItem zone1;
    private UIZoneItem zone2;
    private UIZoneItem zone3;
    private UIZoneItem zone4;
    private UIZoneItem zone5;
    private UIZoneItem zone6;
    private UIZoneItem zone7;
    private UIZoneItem zone8;

    private UIItemVerticalDropdown numberDropdown;
    private UIItemEditLine2 ftpEditLine;

    /**
     * Latest raw text of the FTP field and of each editable lower limit, overwritten on every
     * keystroke and parsed only when the field loses focus. No zone1Value exists because zone 1's
     * lower limit is read-only.
     */
    @NonNull private String ftpValue = "";
    @NonNull private String zone8Value = "";
    @NonNull private String zone7Value = "";
    @NonNull private String zone6Value = "";
    @NonNull private String zone5Value = "";
    @NonNull private String zone4Value = "";
    @NonNull private String zone3Value = "";
    @NonNull private String zone2Value = "";
    /**
     * Kept for string lookups, toasts and the confirm dialog built after construction.
     */
    @NonNull private Context context;

    public UIProfileTabLayout_PowerZones(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews(context);
    }

    public UIProfileTabLayout_PowerZones(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    public UIProfileTabLayout_PowerZones(@NonNull Context context, @Nullable AttributeSet attrs,
                                            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(context);
    }

    /**
     * Each constructor calls this once. It inflates the layout into this view, finds the fields,
     * attaches their listeners and ends with a first draw from the stored settings.
     */
    private void initViews(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.ui_profile_fragment_pwr_zones, this, true);
        setBackgroundResource(R.color.white);
        Resources resources = context.getResources();
        ftpEditLine = findViewById(R.id.ui_ptf_powerzones_ftp);
        ftpEditLine.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange FTP hasFocus=" + b);
                // Typing only caches the text; the FTP is validated and stored only when focus
                // leaves the field.
                if (!b) {
                    applyFtp();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                ftpValue = s;
            }
        });

        // Each option's value is the zone count itself. The selection listener casts it to int and
        // hands it straight to applyNumberOfZones, and updateZones selects the option whose tag
        // equals the count.
        List<DropdownOption> list = new ArrayList<DropdownOption>();
        list.add(new DropdownOption(6, resources.getString(R.string.Six)));
        list.add(new DropdownOption(7, resources.getString(R.string.Seven)));
        list.add(new DropdownOption(8, resources.getString(R.string.Eight)));

        numberDropdown = findViewById(R.id.ui_ptf_powerzones_number);

        numberDropdown.setDropdownOptions(list);

        numberDropdown.setOnDropdownOptionSelectedListener(
                new UIItemView.OnDropdownOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(@NonNull DropdownOption o) {
                        applyNumberOfZones((int) o.getValue());
                    }
                });

        autoButton = findViewById(R.id.ui_ptf_powerzones_auto);
        autoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAutoCalculateDialog();
            }
        });

        zone8 = findViewById(R.id.ui_ptf_powerzones_8);
        zone7 = findViewById(R.id.ui_ptf_powerzones_7);
        zone6 = findViewById(R.id.ui_ptf_powerzones_6);
        zone5 = findViewById(R.id.ui_ptf_powerzones_5);
        zone4 = findViewById(R.id.ui_ptf_powerzones_4);
        zone3 = findViewById(R.id.ui_ptf_powerzones_3);
        zone2 = findViewById(R.id.ui_ptf_powerzones_2);
        // Zone 1 gets no edit listener; updateZones fixes its lower limit at 0 and makes it
        // read-only.
        zone1 = findViewById(R.id.ui_ptf_powerzones_1);

        // A zone's editable lower limit sets the ceiling of the zone below it.
        zone8.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange Zone8 hasFocus=" + b);
                if (!b) {
                    applyZoneCeiling(ProfileSettingKey.PWR_ZONE_7_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                zone8Value = s;
            }
        });
        zone7.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange Zone7 hasFocus=" + b);
                if (!b) {
                    applyZoneCeiling(ProfileSettingKey.PWR_ZONE_6_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                zone7Value = s;
            }
        });
        zone6.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange Zone6 hasFocus=" + b);
                if (!b) {
                    applyZoneCeiling(ProfileSettingKey.PWR_ZONE_5_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                zone6Value = s;
            }
        });
        zone5.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange Zone5 hasFocus=" + b);
                if (!b) {
                    applyZoneCeiling(ProfileSettingKey.PWR_ZONE_4_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                zone5Value = s;
            }
        });
        zone4.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange Zone4 hasFocus=" + b);
                if (!b) {
                    applyZoneCeiling(ProfileSettingKey.PWR_ZONE_3_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                zone4Value = s;
            }
        });
        zone3.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange Zone3 hasFocus=" + b);
                if (!b) {
                    applyZoneCeiling(ProfileSettingKey.PWR_ZONE_2_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                zone3Value = s;
            }
        });
        zone2.setOnUIItemEditTextChangedListener(new UIItemView.UIItemEditTextListener() {
            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean b) {
                Log2.verbose(TAG, "onFocusChange Zone2 hasFocus=" + b);
                if (!b) {
                    applyZoneCeiling(ProfileSettingKey.PWR_ZONE_1_CEIL);
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String s) {
                zone2Value = s;
            }
        });

        // No animation on the first draw, because the views are just inflated and show no earlier
        // values.
        updateZones(false);
    }

    /**
     * Only Yes resets the zones from the FTP, redraws them and then notifies the listener. Cancel
     * leaves the stored zones as they are. The body text shows cfg.getPowerFtp() at the time the
     * dialog is built.
     */
    private void showAutoCalculateDialog() {
        StdCfgManager cfg = StdCfgManager.getInstance();
        String body = String.format(
                context.getResources().getString(R.string.reset_all_power_zones),
                cfg.getPowerFtp());
        Dialogs.showConfirmDialog(context, 0, R.string.auto_calc, body, R.string.Yes,
                R.string.Cancel, new Dialogs.ButtonCallback() {
            @Override
            public void onPositive() {
                // The reset comes before the redraw so that updateZones reads the new zones, and
                // the listener runs last so that it sees the updated screen.
                cfg.resetUserPowerZonesFromFtp();
                updateZones(true);

                if (autoCalculateListener != null) {
                    autoCalculateListener.onAutoCalculate();
                }
            }
        });
    }

    /**
     * Parses the cached FTP text and handles four cases. Unparseable text redraws, which puts the
     * stored FTP back in the field. A value outside 1 to 1000 shows a toast and redraws. A value
     * equal to the stored FTP returns with nothing changed. Any other value is stored before the
     * dialog is built, so the dialog text shows it. For example, typing 250 over a stored 200
     * calls setPowerFtp(250), and the dialog text shows 250.
     */
    private void applyFtp() {
        StdCfgManager cfg = StdCfgManager.getInstance();
        Integer ftp = TypeConverter.parseIntegerOrNull(ftpValue);
        if (ftp == null) {
            updateZones(true);
            return;
        } else if ((ftp <= 0) || (ftp > 1000)) {
            Toast.makeText(context, context.getResources().getString(R.string.invalid_ftp),
                    Toast.LENGTH_LONG).show();
            updateZones(true);
            return;
        }
        // The early return also leaves focus and the keyboard as they are; only a changed FTP
        // clears them below.
        if (cfg.getPowerFtp() == ftp) {
            return;
        }
        cfg.setPowerFtp(ftp);
        // The zones are not recomputed here; only Yes in this dialog calls
        // resetUserPowerZonesFromFtp. The redraw that follows shows the new FTP with the stored
        // zones.
        showAutoCalculateDialog();
        updateZones(true);
        ftpEditLine.clearFocus();
        DisplayUtils.hideKeyboardForView(ftpEditLine);
    }

    /**
     * The number typed as a zone's lower limit, less one, is stored as the ceiling of the zone
     * below it. For example, 200 typed into zone 3 is passed as PWR_ZONE_2_CEIL = 199. Unparseable
     * text is dropped by redrawing, and an equal value returns without writing or redrawing.
     */
    private void applyZoneCeiling(@NonNull ProfileSettingKey cfgZone) {
        StdCfgManager cfg = StdCfgManager.getInstance();
        Integer ceil = null;

        // Each case parses the cached text of the zone one above the key, so PWR_ZONE_n_CEIL comes
        // from zone n+1's field. Unparseable text redraws the stored value over it and returns
        // before any write.
        switch (cfgZone) {
            case PWR_ZONE_1_CEIL:
                ceil = TypeConverter.parseIntegerOrNull(zone2Value);
                if (ceil == null) {
                    updateZones(true);
                    return;
                }
                // The stored ceiling is cast to int and compared with the typed value less one.
                // Retyping the shown lower limit, such as 151 over a stored ceiling of 150,
                // returns here.
                if ((int) cfg.getUserValue(cfgZone) == ceil - 1) {
                    return;
                }
                break;
            case PWR_ZONE_2_CEIL:
                ceil = TypeConverter.parseIntegerOrNull(zone3Value);
                if (ceil == null) {
                    updateZones(true);
                    return;
                }
                if ((int) cfg.getUserValue(cfgZone) == ceil - 1) {
                    return;
                }
                break;
            case PWR_ZONE_3_CEIL:
                ceil = TypeConverter.parseIntegerOrNull(zone4Value);
                if (ceil == null) {
                    updateZones(true);
                    return;
                }
                if ((int) cfg.getUserValue(cfgZone) == ceil - 1) {
                    return;
                }
                break;
            case PWR_ZONE_4_CEIL:
                ceil = TypeConverter.parseIntegerOrNull(zone5Value);
                if (ceil == null) {
                    updateZones(true);
                    return;
                }
                if ((int) cfg.getUserValue(cfgZone) == ceil - 1) {
                    return;
                }
                break;
            case PWR_ZONE_5_CEIL:
                ceil = TypeConverter.parseIntegerOrNull(zone6Value);
                if (ceil == null) {
                    updateZones(true);
                    return;
                }
                if ((int) cfg.getUserValue(cfgZone) == ceil - 1) {
                    return;
                }
                break;
            case PWR_ZONE_6_CEIL:
                ceil = TypeConverter.parseIntegerOrNull(zone7Value);
                if (ceil == null) {
                    updateZones(true);
                    return;
                }
                if ((int) cfg.getUserValue(cfgZone) == ceil - 1) {
                    return;
                }
                break;
            case PWR_ZONE_7_CEIL:
                ceil = TypeConverter.parseIntegerOrNull(zone8Value);
                if (ceil == null) {
                    updateZones(true);
                    return;
                }
                if ((int) cfg.getUserValue(cfgZone) == ceil - 1) {
                    return;
                }
                break;
            // Only the seven ceiling keys are handled. Any other key is reported and nothing is
            // written.
            default:
                Log2.reportAssertion("Invalid pwr cfg zone " + cfgZone);
                return;
        }
        // ceil is non-null here, because every case that reaches this line has returned on null.
        // The stored ceiling becomes the typed lower limit less one, and the redraw shows whatever
        // the config holds after this call.
        cfg.fixPwrCeilings(cfgZone, ceil - 1, null);
        updateZones(true);
    }

    /**
     * Stores the chosen count and redraws. The rows shown then follow the length of the array that
     * the config returns, not numZones directly.
     */
    private void applyNumberOfZones(int numZones) {
        StdCfgManager cfg = StdCfgManager.getInstance();

        cfg.setPwrZoneCount(numZones);
        updateZones(true);
    }

    /**
     * Redraws the FTP, the count choice and every zone row from the config, and is public so that
     * callers can refresh the tab. The zone count is the length of the display array. Eight uses
     * ridingNameIds, seven uses runningNameIds, and any other length uses cyclingNameIds. Rows 1
     * to 6 are always filled, so the array and the chosen title array need at least six entries.
     * Each lower limit shown is the stored lower bound plus one; a bound of 150 shows as 151,
     * which applyZoneCeiling turns back into 150.
     */
    public void updateZones(boolean animate) {
        StdCfgManager cfg = StdCfgManager.getInstance();
        PowerZone[] zoneData = cfg.getPwrZonesForDisplay();
        int zoneCount = zoneData.length;
        ftpEditLine.setLine2Text("" + cfg.getPowerFtp(), animate);
        numberDropdown.setDropdownSelectedTag(zoneCount);
        int zoneTitleIds[];
        if (zoneCount == 8) {
            zone8.setVisibility(VISIBLE);
            zone7.setVisibility(VISIBLE);
            zoneTitleIds = PowerZone.ridingNameIds;
        } else if (zoneCount == 7) {
            zone8.setVisibility(GONE);
            zone7.setVisibility(VISIBLE);
            zoneTitleIds = PowerZone.runningNameIds;
        } else {
            zone8.setVisibility(GONE);
            zone7.setVisibility(GONE);
            zoneTitleIds = PowerZone.cyclingNameIds;
        }
        // Zone 1 is set read-only on every redraw, and its lower limit is always shown as 0
        // whatever the config holds.
        zone1.makeLowerLimitReadOnly();
        zone1.setLowerLimitText("0", animate);
        int ceiling1 = zoneData[0].getUpperBound();
        zone1.setUpperLimitText("" + ceiling1, animate);
        zone1.getTitleTextView().setText(zoneTitleIds[0]);

        zone2.setLowerLimitText("" + (zoneData[1].getLowerBound() + 1), animate);
        zone2.setUpperLimitText("" + zoneData[1].getUpperBound(), animate);
        zone2.getTitleTextView().setText(zoneTitleIds[1]);

        zone3.setLowerLimitText("" + (zoneData[2].getLowerBound() + 1), animate);
        zone3.setUpperLimitText("" + zoneData[2].getUpperBound(), animate);
        zone3.getTitleTextView().setText(zoneTitleIds[2]);

        zone4.setLowerLimitText("" + (zoneData[3].getLowerBound() + 1), animate);
        zone4.setUpperLimitText("" + zoneData[3].getUpperBound(), animate);
        zone4.getTitleTextView().setText(zoneTitleIds[3]);

        zone5.setLowerLimitText("" + (zoneData[4].getLowerBound() + 1), animate);
        zone5.setUpperLimitText("" + zoneData[4].getUpperBound(), animate);
        zone5.getTitleTextView().setText(zoneTitleIds[4]);

        zone6.setLowerLimitText("" + (zoneData[5].getLowerBound() + 1), animate);
        zone6.setUpperLimitText("" + zoneData[5].getUpperBound(), animate);
        zone6.getTitleTextView().setText(zoneTitleIds[5]);

        // Rows 7 and 8 are filled only when the array has those entries; indexing zoneData[6] or
        // zoneData[7] with fewer would throw.
        if (zoneCount >= 7) {
            zone7.setLowerLimitText("" + (zoneData[6].getLowerBound() + 1), animate);
            zone7.setUpperLimitText("" + zoneData[6].getUpperBound(), animate);
            zone7.setVisibility(VISIBLE);
            zone7.getTitleTextView().setText(zoneTitleIds[6]);
        } else {
            zone7.setVisibility(GONE);
        }

        if (zoneCount >= 8) {
            zone8.setLowerLimitText("" + (zoneData[7].getLowerBound() + 1), animate);
            zone8.setUpperLimitText("" + zoneData[7].getUpperBound(), animate);
            zone8.setVisibility(VISIBLE);
            zone8.getTitleTextView().setText(zoneTitleIds[7]);
        } else {
            zone8.setVisibility(GONE);
        }

        // final upper values are infinity, based on the number of zones.
        if (zoneCount == 8) {
            zone8.setUpperLimit("\u221e");
        } else if (zoneCount == 7) {
            zone7.setUpperLimit("\u221e");
        } else {
            zone6.setUpperLimit("\u221e");
        }
    }

    /**
     * Replaces any earlier listener; passing null stops later notifications.
     */
    public void setAutoCalculateListener(@Nullable AutoCalculateListener autoCalculateListener) {
        this.autoCalculateListener = autoCalculateListener;
    }
}
