/*
 * Onboarding screen that collects the user's name, sex, preferred units, height, weight and date
 * of birth, then saves them to the StdCfgManager configuration. onViewCreated loads every value
 * from the configuration into fields, wires each widget so edits change only those fields, and
 * refreshView redraws the widgets from the fields. Nothing reaches the configuration until
 * commitProfile runs. With the required names present, Next sets submitting and refreshData
 * commits once cloud sync is idle. Without them, a skip dialog commits right away. Either path
 * ends in AboutYouHost.onAboutYouComplete on the hosting activity.
 */
package app.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import app.log.Log2;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.Weight;
import app.util2.TypeConverter;
import app.analytics.events.StdAnalyticsManager;
import app.cloud.CloudSyncManager;
import app.cloud.StdCloudUserSyncManager;
import app.config2.StdCfgManager;
import app.fit.session.StdFormatter;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.DropdownOption;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemEditLine2;
import com.ralrevio.support.ui.common.UIItemVerticalDropdown;
import com.ralrevio.support.ui.common.UIItemView;
import com.ralrevio.support.ui.common.UIItemView.OnDropdownOptionSelectedListener;
import com.ralrevio.support.ui.common.UIItemView.OnUIItemClickListener;
import com.ralrevio.support.ui.common.UIItemView.UIItemEditTextListener;
import com.ralrevio.support.view.Dialogs;
import com.ralrevio.support.view.Dialogs.ButtonCallback;
import com.ralrevio.support.view.Dialogs.DateCallback;
import com.ralrevio.support.view.Dialogs.NumberPickerCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment holding a working copy of the profile in its fields; the widget listeners write to
 * these fields and commitProfile copies them into the configuration as one batch.
 */
public class AboutYouFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UIAboutYouFragment";

    /**
     * Opened in an external viewer by onPrivacyClick through an ACTION_VIEW intent.
     */
    public static final String PRIVACY_POLICY_URL = "http://www.vendor.example/privacy-policy-cookie-restriction-mode";

    /**
     * Implemented by the activity hosting this fragment, which is told when onboarding of the
     * profile is finished.
     */
    public interface AboutYouHost {

        /**
         * Called after the profile has been committed, either from refreshData when sync is idle
         * or from the skip dialog's positive button.
         */
        void onAboutYouComplete();
    }

    /**
     * Returns the live activity when it implements AboutYouHost. Otherwise it logs an error and
     * returns a do-nothing host, so callers can invoke onAboutYouComplete without a null check and
     * the call is simply dropped.
     */
    @NonNull
    private AboutYouHost getParent() {
        Activity activity = getLiveActivity();
        if (activity instanceof AboutYouHost) {
            return (AboutYouHost) activity;
        }

        Log2.error(TAG, "getParent no parent");
        // A new no-op instance is built on each failing call; completing then has no effect.
        return new AboutYouHost() {

            @Override
            public void onAboutYouComplete() {
            }
        };

    }

    // *************************************************************
    // region Widgets
    // *************************************************************

    @Nullable
    private UIItemEditLine2 firstNameItem;
    @Nullable
    private UIItemEditLine2 lastNameItem;
    @Nullable
    private UIItemEditLine2 heightItem;
    @Nullable
    private UIItemEditLine2 weightItem;
    @Nullable
    private UIItemEditLine2 dateOfBirthItem;
    @Nullable
    private UIButton nextButton;
    @Nullable
    private TextView infoText;
    @Nullable
    private ProgressBar nextProgress;
    @Nullable
    private View nextOverlay;
    @Nullable
    private UIItemVerticalDropdown sexDropdown;
    @Nullable
    private UIItemVerticalDropdown unitsDropdown;
    @Nullable
    private UIItemVerticalDropdown distanceDropdown;
    @Nullable
    private UIItemVerticalDropdown elevationDropdown;
    @Nullable
    private UIItemVerticalDropdown temperatureDropdown;
    @Nullable
    private UIItemVerticalDropdown weightUnitDropdown;

    // endregion

    boolean submitting = false;

    /**
     * Working copies of the names, updated on every keystroke by the edit listeners and written
     * out only by commitFirstName and commitLastName.
     */
    @Nullable
    private String firstName, lastName;
    /**
     * Tag of the selected sex option, 0 to 3 as built in onViewCreated, passed to setGender on
     * commit.
     */
    private int sex;
    /**
     * True means metric for that quantity. Set individually by the custom dropdowns, or all
     * together by the units dropdown.
     */
    boolean metricDistance, metricElevation, metricTemperature, metricWeight;
    /**
     * Height, weight and date of birth start from the configuration. refreshView draws nothing
     * while any of them is null.
     */
    @Nullable
    Distance height;
    @Nullable
    Weight weight;
    @Nullable
    TimeInstant dateOfBirth;
    private boolean customUnits; // keeps the units dropdown on "Custom" even when all unit selections agree

    /**
     * Raw text typed in the weight field. It becomes a Weight only when commitWeight runs on focus
     * loss.
     */
    @Nullable
    private String pendingWeightText;

    /**
     * Leaves the stored first name untouched when the field is null or empty, so clearing the
     * field never erases a saved name.
     */
    private void commitFirstName() {
        if (firstName == null || firstName.equals("")) {
            Log2.info(TAG, "onCommitFirstName pending string is null");
            return;
        }

        StdCfgManager.getInstance().setFirstName(firstName);
    }

    private void commitLastName() {
        if (lastName == null || lastName.equals("")) {
            Log2.info(TAG, "onCommitLastName pending string is null");
            return;
        }

        StdCfgManager.getInstance().setLastName(lastName);
    }

    /**
     * Writes every working value to the configuration in one pass. Names are skipped when empty,
     * and commitSex is skipped when the fragment is not visible; units, height, weight and date of
     * birth are always written.
     */
    private void commitProfile() {
        StdCfgManager cfgManager = StdCfgManager.getInstance();

        commitFirstName();
        commitLastName();
        commitSex(sex);
        cfgManager.setMetricSpeedDistance(metricDistance);
        cfgManager.setMetricElevation(metricElevation);
        cfgManager.setMetricTemperature(metricTemperature);
        cfgManager.setMetricWeight(metricWeight);
        cfgManager.setHeight(height);
        cfgManager.setWeight(weight);
        cfgManager.setDob(dateOfBirth);
    }

    /**
     * Turns pendingWeightText into the weight field, reading the number in the unit chosen at the
     * time of the call. It does nothing when no text has been typed or the text does not parse.
     */
    private void commitWeight() {
        Log2.error(TAG, "ABC onCommitWeight");

        if (pendingWeightText == null) {
            Log2.info(TAG, "onCommitLastName pending string is null");
            return;
        }

        try {
            // A non-numeric string yields null here and returns early; the catch below covers a
            // NumberFormatException thrown instead.
            Integer pendingWeight = TypeConverter.parseIntegerOrNull(pendingWeightText);
            if (pendingWeight == null) {
                Log2.info(getLogTag(), "checkCommitWeight pending string value is null");
                return;
            }

            // For example, "70" gives 70 kg when metricWeight is true and 70 lb otherwise.
            // refreshView later shows it from its kilogram value in whichever unit is current.
            weight = metricWeight ? Weight.ofKilograms(pendingWeight) : Weight.ofPounds(pendingWeight);
        } catch (NumberFormatException e) {
            Log2.error(TAG, "NumberFormatException: ", e);
        }
    }

    /**
     * Opens a date dialog seeded with the current date of birth; the chosen date replaces the
     * field and the screen is redrawn.
     */
    private void pickDateOfBirth() {
        if (!isVisible()) return;

        // Falls back to the stored date so the dialog always has a starting value.
        if (dateOfBirth == null) {
            Log2.error(TAG, "onDateOfBirthClicked pending dob is null, grabbing value from StdCfg");
            dateOfBirth = StdCfgManager.getInstance().getDob();
        }

        DateCallback dobCb = new DateCallback() {

            @Override
            public void onDateSelected(@NonNull TimeInstant ti) {
                dateOfBirth = ti;
                refreshView();
            }
        };

        Dialogs.showDatePickerDialog(getHostActivity(), dateOfBirth, dobCb);
    }

    /**
     * Opens a number picker in centimetres when metricDistance is true, otherwise in whole inches.
     * The selection replaces the height field and redraws the screen.
     */
    private void pickHeight() {
        if (!isVisible()) return;

        // Reloads from the configuration so the height conversions below have a value to work
        // from.
        if (height == null) {
            Log2.error(TAG, "onHeightClicked pending height is null, grabbing value from StdCfg");
            height = StdCfgManager.getInstance().getHeight();
        }

        if (metricDistance) {

            // The cast truncates, so 180.6 cm seeds the picker at 180.
            int curHeightCm = (int) height.toCentimeters();

            // Picker runs from 60 to 242 centimetres. Each value is shown converted to metres and
            // formatted with units.
            Dialogs.showNumberPicker(getHostActivity(), 0, R.string.Height, null, curHeightCm, 60, 242, new NumberPickerCallback() {

                @NonNull
                @Override
                protected String formatValue(int value) {
                    double meters = Distance.centimetersToMeters(value);
                    return StdFormatter.getInstance().formatDistanceWithUnits(meters, 33, "[v] [u]");
                }

                @Override
                protected void onSelect(int value) {
                    height = Distance.fromCentimeter(value);
                    refreshView();
                }
            });
        } else {
            // Rounded rather than truncated: 70.6 inches seeds the picker at 71.
            int curHeightInches = (int) Math.round(height.toInches());

            // Picker runs from 24 to 95 inches, each shown in feet-and-inches form.
            Dialogs.showNumberPicker(getHostActivity(), 0, R.string.Height, null, curHeightInches, 24, 95, new NumberPickerCallback() {

                @NonNull
                @Override
                protected String formatValue(int value) {
                    // Passes the value of the Distance built from the inch count to
                    // formatFeetInches, matching how refreshView formats the stored height.
                    double feet = Distance.fromInches(value).getValue();
                    return StdFormatter.getInstance().formatFeetInches(feet);
                }

                @Override
                protected void onSelect(int value) {
                    height = Distance.fromInches(value);
                    refreshView();
                }
            });
        }
    }


    // *************************************************************
    // region Private Methods
    // *************************************************************

    private void onPrivacyClick() {
        // Logs and records an analytics task before leaving the app for the privacy policy page.
        Log2.info(TAG, "onPrivacyClick");

        StdAnalyticsManager.profileTask("Privacy Policy");

        // Launches whatever activity handles the URL; the fragment stays underneath.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)));
    }

    /**
     * Saves the gender straight to the configuration and redraws. It does nothing unless the
     * fragment is visible, so a commit made while hidden keeps the old gender.
     */
    private void commitSex(int sex) {
        if (!isVisible()) return;

        StdCfgManager.getInstance().setGender(sex);

        refreshView();
    }


    /**
     * Redraws all widgets from the working fields. It returns early without touching any widget
     * when there is no activity, when the fragment is detached, or when height, date of birth or
     * weight is still null.
     */
    private void refreshView() {
        Activity activity = getActivity();
        if ((activity == null) || isDetached()) {
            Log2.error(TAG, "refreshView activity is null or fragment detached");
            return;
        }

        // These three are dereferenced for formatting further down, so the redraw waits until all
        // are set.
        if ((height == null) || (dateOfBirth == null) || (weight == null)) {
            Log2.error(TAG, "refreshView default values not yet set");
            return;
        }

        // While submitting, only the overlay, the disabled button and the progress bar are
        // updated; the fields stay as they were until refreshData clears the flag.
        if (submitting) {
            nextOverlay.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            nextProgress.setVisibility(View.VISIBLE);
            return;
        } else {
            nextOverlay.setVisibility(View.GONE);
            nextButton.setEnabled(true);
            nextProgress.setVisibility(View.GONE);
        }

        StdFormatter formatter = StdFormatter.getInstance();

        firstNameItem.setLine2Text(firstName, false);
        lastNameItem.setLine2Text(lastName, false);
        sexDropdown.setDropdownSelectedTag(sex);

        // Sets the units dropdown tag. For example, all four flags true with customUnits false
        // gives 0; all false gives 1. Mixed flags, or customUnits set even with all flags true,
        // give 2.
        boolean allMetric = metricDistance && metricElevation && metricTemperature && metricWeight;
        boolean allUS = !metricDistance && !metricElevation && !metricTemperature && !metricWeight;

        // 0 = metric, 1 = imperial, 2 = custom
        int unitsSelected = (allMetric || allUS) && !customUnits ? (allMetric ? 0 : 1) : 2;

        unitsDropdown.setDropdownSelectedTag(unitsSelected);
        distanceDropdown.setDropdownSelectedTag(metricDistance ? 0 : 1);
        elevationDropdown.setDropdownSelectedTag(metricElevation ? 0 : 1);
        temperatureDropdown.setDropdownSelectedTag(metricTemperature ? 0 : 1);
        weightUnitDropdown.setDropdownSelectedTag(metricWeight ? 0 : 1);

        // The four per-quantity dropdowns are shown only in custom mode; otherwise their tags are
        // still kept in step but hidden.
        if (customUnits) {
            distanceDropdown.setVisibility(View.VISIBLE);
            elevationDropdown.setVisibility(View.VISIBLE);
            temperatureDropdown.setVisibility(View.VISIBLE);
            weightUnitDropdown.setVisibility(View.VISIBLE);
        } else {
            distanceDropdown.setVisibility(View.GONE);
            elevationDropdown.setVisibility(View.GONE);
            temperatureDropdown.setVisibility(View.GONE);
            weightUnitDropdown.setVisibility(View.GONE);
        }

        // Height is one Distance, formatted by the distance unit setting. The elevation setting
        // plays no part here.
        if (metricDistance) {
            heightItem.setLine2Text(formatter.formatDistanceWithUnits(height.getValue(), 33, "[v] [u]"), false);
        } else {
            heightItem.setLine2Text(formatter.formatFeetInches(height.getValue()), false);
        }

        // Weight is always read in kilograms. The chosen unit changes only the title text and the
        // formatting call, so toggling units converts the display without altering the stored
        // weight.
        double kgs = weight.getKilograms();
        if (metricWeight) {
            weightItem.setTitleText(getStringRes(R.string.Weight_kg), false);
            weightItem.setLine2Text(formatter.formatWeightWithUnits(kgs, 34, "[v]"), false);
        } else {
            weightItem.setTitleText(getStringRes(R.string.Weight_lbs), false);
            weightItem.setLine2Text(formatter.formatWeightWithUnits(kgs, 35, "[v]"), false);
        }

        // The date of birth is rendered through formatDuration with the given style value.
        dateOfBirthItem.setLine2Text(formatter.formatDuration(dateOfBirth, 3), false);
    }

    /**
     * True when each name is either already stored in the configuration or present in the working
     * copy. A working copy fails when it is null, empty, or exactly one space.
     */
    private boolean hasRequiredFields() {
        StdCfgManager cfgManager = StdCfgManager.getInstance();

        if (cfgManager.getFirstName().isEmpty()) { //if value exists in the cfg manager we don't need to set again
            // Only the single-space string is rejected here; longer runs of spaces count as a
            // name.
            if (firstName == null || firstName.isEmpty() || firstName.equals(" ")) {
                return false;
            }
        }

        if (cfgManager.getLastName().isEmpty()) {
            if (lastName == null || lastName.isEmpty() || lastName.equals(" ")) {
                return false;
            }
        }

        return true;
    }

    // endregion

    // *************************************************************
    // region StdFragment
    // *************************************************************

    @Override
    protected void refreshData() {
        // Completes a pending submission. Once cloud sync is neither scheduled nor running, it
        // commits the profile, notifies the host and drops the submitting state.
        super.refreshData();

        // Skipped while hidden, so a submission stays pending until a later refresh finds the
        // fragment visible.
        if (!isVisible()) return;

        if (submitting) {
            CloudSyncManager cloudSyncManager = StdCloudUserSyncManager.getDefaultInstance();

            // If sync is busy, nothing happens and submitting stays true; a later refreshData call
            // has to retry.
            if (!cloudSyncManager.isSyncScheduled() && !cloudSyncManager.isSyncing()) {
                commitProfile();

                AboutYouHost parent = getParent();
                parent.onAboutYouComplete();

                // Cleared after the host is notified, and redrawn so the overlay and progress bar
                // go away and the button is enabled again.
                submitting = false;
                refreshView();
            }
        }
    }

    // endregion

    // *************************************************************
    // region View Life Cycle
    // *************************************************************

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, as fragments require; widgets are looked up
        // in onViewCreated.
        return inflater.inflate(R.layout.ui_onboarding_about_you_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with the current working values each time the fragment returns to the
        // foreground.
        refreshView();
    }

    @Override
    public void onViewCreated(@Nullable View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Seeds every working field from the configuration before any listener is set up, so
        // refreshView has values once they are wired.
        StdCfgManager cfgManager = StdCfgManager.getInstance();
        firstName = cfgManager.getFirstName();
        lastName = cfgManager.getLastName();
        sex = cfgManager.getGender();
        metricDistance = cfgManager.isMetricSpeedDistance();
        metricElevation = cfgManager.isMetricElevation();
        metricTemperature = cfgManager.isMetricTemperature();
        metricWeight = cfgManager.isMetricWeight();
        height = cfgManager.getHeight();
        weight = cfgManager.getWeight();
        dateOfBirth = cfgManager.getDob();

        firstNameItem = (UIItemEditLine2) findView(view, R.id.ui_obayf_first_name);
        firstNameItem.setOnUIItemEditTextChangedListener(new UIItemEditTextListener() {

            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange FirstName hasFocus=" + hasFocus);
                // On focus loss the item's own focus is cleared too. The names are kept only in
                // fields and are not committed here.
                if (!hasFocus) {
                    firstNameItem.clearFocus();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String text) {
                // Every change replaces the working copy, including an empty string when the field
                // is cleared.
                firstName = text;
            }
        });

        lastNameItem = (UIItemEditLine2) findView(view, R.id.ui_obayf_last_name);
        lastNameItem.setOnUIItemEditTextChangedListener(new UIItemEditTextListener() {

            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange LastName hasFocus=" + hasFocus);
                if (!hasFocus) {
                    lastNameItem.clearFocus();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String text) {
                lastName = text;
            }
        });

        // Option tags 0 to 3 are the values stored in sex and matched by setDropdownSelectedTag in
        // refreshView.
        List<DropdownOption> options = new ArrayList<>();
        options.add(new DropdownOption(0, getStringRes(R.string.Male)));
        options.add(new DropdownOption(1, getStringRes(R.string.Female)));
        options.add(new DropdownOption(2, getStringRes(R.string.workout_type_other)));
        options.add(new DropdownOption(3, getStringRes(R.string.Prefer_Not_to_Say)));
        sexDropdown = (UIItemVerticalDropdown) findView(view, R.id.ui_obayf_sex);
        sexDropdown.setDropdownOptions(options);
        sexDropdown.setOnDropdownOptionSelectedListener(new OnDropdownOptionSelectedListener() {

            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                // Stores the choice without a redraw; it is saved only when the profile is
                // committed.
                sex = (int) option.getValue();
            }
        });

        List<DropdownOption> unitsOptions = new ArrayList<>();
        unitsOptions.add(new DropdownOption(0, getStringRes(R.string.Metric)));
        unitsOptions.add(new DropdownOption(1, getStringRes(R.string.ba_settings_imperial)));
        unitsOptions.add(new DropdownOption(2, getStringRes(R.string.Custom)));

        unitsDropdown = (UIItemVerticalDropdown) findView(view, R.id.ui_obayf_units);
        unitsDropdown.setDropdownOptions(unitsOptions);
        unitsDropdown.setOnDropdownOptionSelectedListener(new OnDropdownOptionSelectedListener() {

            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                int selectedIndex = (int) option.getValue();
                // Custom starts from a fixed mix: elevation metric, everything else not metric. It
                // sets customUnits so refreshView keeps tag 2 and shows the per-quantity
                // dropdowns.
                if (selectedIndex == 2) {
                    metricDistance = false;
                    metricElevation = true;
                    metricTemperature = false;
                    metricWeight = false;
                    customUnits = true;
                    refreshView();

                } else {
                    // Tag 0 makes all four metric and tag 1 makes all four not metric. Leaving
                    // custom mode hides the detail dropdowns again.
                    metricDistance = selectedIndex == 0;
                    metricElevation = selectedIndex == 0;
                    metricTemperature = selectedIndex == 0;
                    metricWeight = selectedIndex == 0;
                    customUnits = false;
                    refreshView();
                }
            }
        });


        // The same list object is cleared and refilled below for the elevation, temperature and
        // weight dropdowns. Each one uses tag 0 for its metric unit and tag 1 for the other.
        List<DropdownOption> distanceOptions = new ArrayList<>();
        distanceOptions.add(new DropdownOption(0, getStringRes(R.string.Kilometers)));
        distanceOptions.add(new DropdownOption(1, getStringRes(R.string.Miles)));

        distanceDropdown = (UIItemVerticalDropdown) findView(view, R.id.ui_obayf_cust_distance);
        distanceDropdown.setDropdownOptions(distanceOptions);
        distanceDropdown.setOnDropdownOptionSelectedListener(new OnDropdownOptionSelectedListener() {

            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                int selectedIndex = (int) option.getValue();
                metricDistance = selectedIndex == 0;
                refreshView();
            }
        });

        // From here the list holds the elevation options.
        distanceOptions.clear();
        distanceOptions.add(new DropdownOption(0, getStringRes(R.string.Meters)));
        distanceOptions.add(new DropdownOption(1, getStringRes(R.string.profile_Feet)));

        elevationDropdown = (UIItemVerticalDropdown) findView(view, R.id.ui_obayf_cust_elevation);
        elevationDropdown.setDropdownOptions(distanceOptions);
        elevationDropdown.setOnDropdownOptionSelectedListener(new OnDropdownOptionSelectedListener() {

            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                int selectedIndex = (int) option.getValue();
                metricElevation = selectedIndex == 0;
                refreshView();
            }
        });

        distanceOptions.clear();
        distanceOptions.add(new DropdownOption(0, getStringRes(R.string.profile_Celsius)));
        distanceOptions.add(new DropdownOption(1, getStringRes(R.string.profile_Fahrenheit)));

        temperatureDropdown = (UIItemVerticalDropdown) findView(view, R.id.ui_obayf_cust_temperature);
        temperatureDropdown.setDropdownOptions(distanceOptions);
        temperatureDropdown.setOnDropdownOptionSelectedListener(new OnDropdownOptionSelectedListener() {

            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                int selectedIndex = (int) option.getValue();
                metricTemperature = selectedIndex == 0;
                refreshView();
            }
        });

        distanceOptions.clear();
        distanceOptions.add(new DropdownOption(0, getStringRes(R.string.Kilograms)));
        distanceOptions.add(new DropdownOption(1, getStringRes(R.string.Pounds)));

        weightUnitDropdown = (UIItemVerticalDropdown) findView(view, R.id.ui_obayf_cust_weight);
        weightUnitDropdown.setDropdownOptions(distanceOptions);
        weightUnitDropdown.setOnDropdownOptionSelectedListener(new OnDropdownOptionSelectedListener() {

            @Override
            public void onOptionSelected(@NonNull DropdownOption option) {
                int selectedIndex = (int) option.getValue();
                metricWeight = selectedIndex == 0;
                refreshView();
            }
        });


        // Height is not typed. Tapping opens the number picker in pickHeight.
        heightItem = (UIItemEditLine2) findView(view, R.id.ui_obayf_height);
        heightItem.setEditable(false);
        heightItem.setOnClickListener(new OnUIItemClickListener() {

            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                pickHeight();
            }
        });

        // Weight is typed. Each change is buffered in pendingWeightText and parsed only when the
        // field loses focus.
        weightItem = (UIItemEditLine2) findView(view, R.id.ui_obayf_weight);
        weightItem.setOnUIItemEditTextChangedListener(new UIItemEditTextListener() {

            @Override
            public void onEditFocusChanged(@NonNull UIItemView uiItemView, boolean hasFocus) {
                Log2.verbose(TAG, "onFocusChange Weight hasFocus=" + hasFocus);
                // Commits before clearing focus so the typed number is read in the unit selected
                // at that moment.
                if (!hasFocus) {
                    commitWeight();
                    weightItem.clearFocus();
                }
            }

            @Override
            public void onEditTextChanged(@NonNull UIItemView uiItemView, @NonNull String text) {
                // Stores raw text only. An unparseable value just leaves the previous weight in
                // place at commit time.
                pendingWeightText = text;
            }
        });


        // Not editable as text; the date comes only from the dialog opened in pickDateOfBirth.
        dateOfBirthItem = (UIItemEditLine2) findView(view, R.id.ui_obayf_date_of_birth);
        dateOfBirthItem.setEditable(false);
        dateOfBirthItem.setOnClickListener(new OnUIItemClickListener() {

            @Override
            public void onUIItemClick(@NonNull UIItemView uiItemView) {
                pickDateOfBirth();
            }
        });

        nextButton = (UIButton) findView(view, R.id.ui_obayf_next);
        nextProgress = (ProgressBar) findView(view, R.id.ui_obayf_next_progress);
        nextOverlay = findView(view, R.id.ui_obayf_next_overlay);
        // With the required names present, Next only marks the screen as submitting; the actual
        // commit waits in refreshData for cloud sync to go idle.
        nextButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (hasRequiredFields()) {
                    submitting = true;
                    refreshView();
                } else {
                    // Without the names, a confirmation dialog offers to skip. Only its positive
                    // button acts.
                    Dialogs.showConfirmDialog(getHostActivity(), 0, R.string.Skip_About_You, R.string.Skip_About_You_desc, R.string.SKIP, R.string.CANCEL, new ButtonCallback() {

                        @Override
                        public
                        @UiThread
                        void onPositive() {
                            // The skip path commits and completes at once, without waiting for
                            // sync. commitFirstName and commitLastName leave the empty names
                            // unwritten.
                            commitProfile();
                            getParent().onAboutYouComplete();
                        }
                    });
                }
            }
        });

        infoText = (TextView) findView(view, R.id.ui_obayf_infotext2);
        SpannableString ss = new SpannableString(getStringRes(R.string.View_our_Privacy_Policy));
        ClickableSpan clickableSpan = new ClickableSpan() {

            @Override
            public void onClick(@NonNull View widget) {
                onPrivacyClick();
            }
        };
        // The link covers the last 15 characters but one. For example, a 25-character string spans
        // indices 10 to 23. A string shorter than 15 characters starts the span at 0, and an empty
        // one gets an empty span.
        int len = ss.length();
        ss.setSpan(clickableSpan, Math.max(len - 15, 0), Math.max(len - 1, 0), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        infoText.setText(ss);
        // LinkMovementMethod is what lets the ClickableSpan receive taps; the highlight color is
        // drawn while a link is pressed.
        infoText.setMovementMethod(LinkMovementMethod.getInstance());
        infoText.setHighlightColor(ContextCompat.getColor(getHostActivity(), R.color.wahoo_blue));
    }

    // endregion

    @NonNull
    @Override
    protected String getLogTag() {
        // Reused by commitWeight's log call, so its messages share this fragment's tag.
        return TAG;
    }
}
