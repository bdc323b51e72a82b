/*
 * Lets the user set the wheel circumference of one sensor on a device in one of three ways: pick a
 * row from a list loaded from a JSON asset, type a value, or turn on automatic calibration where
 * the device allows it. The device id and sensor id arrive as fragment arguments. onCreate
 * resolves the sensor, and onCreateView builds the list and wires up the switch, the edit field
 * and row clicks. Every input path writes to StdCfgManager and then calls refreshView, which reads
 * the stored values back and redraws, so the stored configuration rather than the widgets decides
 * what is shown.
 */
package com.ralrevio.boltcompanion.ui.sensors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;
import app.config2.StdCfgManager;
import app.log.Log2;
import app.sensor.model.DeviceType;
import app.sensor.processor.RemoteSensor;
import app.sensor.std.StdSensor;
import app.summary.AssetJsonLoader;
import app.util2.TypeConverter;
import app.bolt.transfer.BoltDeviceApi;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.Dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelCircFragment extends StdFragment {

    @SuppressWarnings("unused")
    @NonNull
    private static final String TAG = "BCWheelCircFragment";

    /**
     * Packs the ids into the argument Bundle; onCreate reads them back under the same keys, so a
     * renamed key must change in both places.
     */
    @NonNull
    public static WheelCircFragment newInstance(@NonNull String boltId, int sensorId) {
        WheelCircFragment f = new WheelCircFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putInt("sensorId", sensorId);
        f.setArguments(args);
        return f;
    }

    private ListView listView;
    private LinearLayout listLayout;
    private WheelSizeAdapter adapter;
    private EditText circumferenceEdit;

    @NonNull
    private String boltId = "";
    private int sensorId;

    /**
     * Stays null if onCreate cannot find the device or the sensor, and refreshView checks it
     * before use.
     */
    @Nullable
    private RemoteSensor remoteSensor;

    /**
     * Product type read once in onCreate; onCreateView hides the automatic row when it is
     * GENERIC_LEV.
     */
    @Nullable
    private DeviceType connectionLevel;

    /**
     * Redraws only for circumference changes from other sources. Writes made here pass TAG as
     * their source and already call refreshView, so skipping them avoids a second redraw. The
     * listener is attached in onStart and detached in onStop, so nothing redraws while the
     * fragment is stopped.
     */
    @NonNull
    private final BoltCfgManager.CfgChangeReceiver sensorCfgListener = new BoltCfgManager.CfgChangeReceiver() {
        @Override
        protected void onSensorCfgChanged(@Nullable String deviceId, int sensorId, @NonNull BoltDeviceApi.BikeSetting setting, @Nullable String source) {
            if ((setting == BoltDeviceApi.BikeSetting.WHEEL_CIRC_MM) && !Objects.equals(source, TAG)) {
                Log2.verbose(TAG, "<< onSensorCfgChanged WHEEL_CIRC_MM");
                refreshView();
            }
        }
    };


    /**
     * Implemented by the host activity so the fragment can close itself when its device or sensor
     * cannot be found.
     */
    public interface ParentCallback {
        void finish();
    }

    /**
     * Falls back to a no-op callback when the host does not implement ParentCallback, so in that
     * case the finish calls only log instead of closing anything.
     */
    @NonNull
    private ParentCallback getCallback() {
        Activity parent = getActivity();
        if (parent instanceof ParentCallback) {
            return (ParentCallback) parent;

        } else {
            Log2.error(TAG, "getParent no parent");
            return new ParentCallback() {
                @Override
                public void finish() {
                }
            };
        }
    }


    private static class WheelSize {
        final double circumference;
        @NonNull
        final String description;
        @NonNull
        final String descriptionIso;

        public WheelSize(double circumference, @NonNull String description, @NonNull String descriptionIso) {
            this.circumference = circumference;
            this.description = description;
            this.descriptionIso = descriptionIso;
        }

        private double getCircumference() {
            return this.circumference;
        }
    }

    /**
     * Caches a row's three text views in the row's tag, so reused rows skip the findViewById
     * lookups.
     */
    private static class WheelRowHolder {
        @NonNull
        final TextView circumferenceView;
        @NonNull
        final TextView descriptionView;
        @NonNull
        final TextView descriptionIsoView;

        WheelRowHolder(@NonNull TextView circumferenceView,
                       @NonNull TextView descriptionView,
                       @NonNull TextView descriptionIsoView) {
            this.circumferenceView = circumferenceView;
            this.descriptionView = descriptionView;
            this.descriptionIsoView = descriptionIsoView;
        }
    }

    private static class WheelSizeAdapter extends ArrayAdapter<WheelSize> {

        public WheelSizeAdapter(@NonNull Context context, @NonNull List<WheelSize> wheelSizes) {
            super(context, R.layout.fragment_settings_sensors_wheel_circ_row, wheelSizes);
        }

        @SuppressLint({"InflateParams", "DefaultLocale"})
        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @Nullable ViewGroup parent) {
            WheelRowHolder holder;
            // Inflates a row only when there is no view to reuse; otherwise it takes the holder
            // stored in the reused view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_settings_sensors_wheel_circ_row, null);
                TextView circumferenceView = convertView.findViewById(R.id.fragment_settings_sensors_wheel_circ_listview_circumference);
                TextView descriptionView = convertView.findViewById(R.id.fragment_settings_sensors_wheel_circ_listview_description);
                TextView descriptionIsoView = convertView.findViewById(R.id.fragment_settings_sensors_wheel_circ_listview_description_iso);
                holder = new WheelRowHolder(circumferenceView, descriptionView, descriptionIsoView);
                convertView.setTag(holder);
            } else
                holder = ((WheelRowHolder) convertView.getTag());

            WheelSize item = getItem(position);
            if (item != null) {
                // Three decimals in the device's default locale, so 2.1 shows as 2.100, with a
                // comma separator in locales that use one.
                holder.circumferenceView.setText(String.format("%.3f", item.circumference));
                holder.descriptionView.setText(item.description);
                holder.descriptionIsoView.setText(item.descriptionIso);
            }
            return convertView;
        }
    }

    /**
     * Reads the wheels array of the asset into WheelSize entries. A missing asset gives an empty
     * list. A JSONException, such as an entry without description_iso, stops the loop and returns
     * the entries parsed so far: with a bad third entry the list holds two.
     */
    @NonNull
    private static List<WheelSize> loadWheelSizes(@NonNull Activity parent) {
        final List<WheelSize> list = new ArrayList<>();
        try {
            JSONObject wheelSizesLoader = AssetJsonLoader.readJsonAsset(parent, "wheel_sizes.json");

            if (wheelSizesLoader == null) {
                Log2.error(TAG, "generateStandardWheelSizeArray loadJSONFromAsset FAILED");
                return list;
            }

            JSONArray wheels = wheelSizesLoader.getJSONArray("wheels");

            for (int i = 0, wheelsLength = wheels.length(); i < wheelsLength; i++) {
                JSONObject elementJson = wheels.getJSONObject(i);
                final double circumference = elementJson.getDouble("circumference");
                final String description = elementJson.getString("description");
                final String descriptionIso = elementJson.getString("description_iso");
                list.add(new WheelSize(circumference, description, descriptionIso));
            }
            return list;

        } catch (JSONException e) {
            Log2.error(TAG, "generateStandardWheelSizeArray JSONException", e);
            return list;
        }
    }

    /**
     * If the device or the sensor is missing, this asks the host to finish and returns early,
     * leaving remoteSensor and connectionLevel null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArgumentsOrNew();

        String argBoltId = args.getString("boltId");
        if (argBoltId != null)
            boltId = argBoltId;

        sensorId = args.getInt("sensorId");

        StdSensor bolt = BCSensorManager.getInstance4().getBoltByBoltId(boltId, true);
        if (bolt == null) {
            Log2.error(TAG, "onCreate no bolt", boltId);
            getCallback().finish();
            return;
        }

        remoteSensor = bolt.getSensorEntry(sensorId);
        if (remoteSensor == null) {
            Log2.error(TAG, "onCreate no remoteSensor", sensorId);
            getCallback().finish();
            return;
        }

        connectionLevel = remoteSensor.getProductType();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_settings_sensors_wheel_circ, container, false);


        listView = findView(rootView, R.id.fragment_settings_sensors_wheel_circ_listview);
        listView.setOnItemClickListener(new WheelSizeClickListener());
        listLayout = findView(rootView, R.id.fragment_settings_sensors_wheel_circ_list_layout);

        Switch automaticSwitch = findView(rootView, R.id.fragment_settings_sensors_wheel_circ_automatic);

        boolean autoEnabled;
        {
            BoltDevice bolt = BCSensorManager.getInstance4().getBoltByBoltId(boltId, true);
            // A device that cannot be found counts as supporting the feature, so the automatic row
            // is hidden only for a found device without support or for a GENERIC_LEV sensor.
            boolean autoSupported = bolt == null || bolt.isFeatureSupported(21);

            if (!autoSupported || (connectionLevel == DeviceType.GENERIC_LEV))
                autoEnabled = false;
            else
                autoEnabled = true;
        }

        View automaticRow = findView(rootView, R.id.fragment_settings_sensors_wheel_row_automatic);

        if (autoEnabled) {
            automaticRow.setVisibility(View.VISIBLE);
            automaticSwitch.setOnCheckedChangeListener(new AutomaticCheckListener());
            automaticSwitch.setChecked(StdCfgManager.getInstance().isWheelCircAutoCal(boltId, sensorId));
        } else {
            automaticRow.setVisibility(View.GONE);
        }

        circumferenceEdit = findView(rootView, R.id.fragment_settings_sensors_wheel_circ_edittext);
        // Pressing Done and leaving the field both apply the typed value; other editor actions
        // return false and get default handling.
        circumferenceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applyEnteredCircumference();
                    return true;
                }
                return false;
            }
        });

        circumferenceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    applyEnteredCircumference();
            }
        });

        // Cleared first so that recreating the view while this fragment instance lives on does not
        // append the asset entries a second time.
        wheelSizes.clear();

        Activity parent = getHostActivity();

        wheelSizes.addAll(loadWheelSizes(parent));

        // The adapter wraps this same list, and refreshView uses the adapter, so both must be
        // ready before the refreshView call below.
        adapter = new WheelSizeAdapter(parent, wheelSizes);
        listView.setAdapter(adapter);

        refreshView();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getHostActivity();

        sensorCfgListener.attach(activity);
    }

    @Override
    public void onStop() {
        super.onStop();

        sensorCfgListener.detach();
    }

    /**
     * Redraws from stored configuration after checking that the device and sensor still exist. In
     * manual mode it shows the list layout, writes the stored circumference into the edit field
     * and selects the first row whose value is exactly equal. For example, a stored 2.096 selects
     * a row holding 2.096, while 2.0965 matches none and leaves the list position unchanged. In
     * automatic mode the list layout is hidden.
     */
    @SuppressLint("DefaultLocale")
    private void refreshView() {
        BoltDevice bolt = BCSensorManager.getInstance4().getBoltByBoltId(boltId, true);
        if (bolt == null) {
            Log2.error(TAG, "refreshView no bolt", boltId);
            getCallback().finish();
            return;
        }

        if (remoteSensor == null) {
            Log2.error(TAG, "refreshView no remoteSensor", sensorId);
            getCallback().finish();
            return;
        }

        StdCfgManager cfgManager = StdCfgManager.getInstance();
        if (!cfgManager.isWheelCircAutoCal(boltId, sensorId)) {
            listLayout.setVisibility(View.VISIBLE);

            // show entered or selected value
            double circumferenceMm = cfgManager.getWheelCircumference(boltId, sensorId, remoteSensor.getProductType());
            circumferenceEdit.setText(String.format("%.3f", circumferenceMm));

            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                WheelSize wheelSize = adapter.getItem(i);
                if (wheelSize != null && circumferenceMm == wheelSize.getCircumference()) {
                    listView.setSelection(i);
                    break;
                }
            }

        } else {
            listLayout.setVisibility(View.GONE);
        }

    }

    @NonNull
    private final List<WheelSize> wheelSizes = new ArrayList<>();

    /**
     * Saves the tapped row's circumference with TAG as its source, so sensorCfgListener ignores
     * the echo, then redraws so the edit field shows the new value.
     */
    private class WheelSizeClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WheelSize wheelSize = adapter.getItem(position);
            if (wheelSize != null) {
                StdCfgManager.getInstance().setWheelCircumference(boltId, sensorId, wheelSize.getCircumference(), TAG);
                refreshView();
            }
        }
    }


    /**
     * Stores the automatic flag only for the automatic switch, but redraws for any button, which
     * shows or hides the list layout to match.
     */
    private class AutomaticCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(@NonNull CompoundButton button, boolean isChecked) {
            if (button.getId() == R.id.fragment_settings_sensors_wheel_circ_automatic)
                StdCfgManager.getInstance().setWheelCircAutoCal(boltId, sensorId, isChecked);
            refreshView();
        }
    }

    /**
     * Accepts only parsed values strictly between 0 and 2.75: a parsed 2.75 or 0 is rejected,
     * while 2.1 is saved. Unparseable or out-of-range input shows an error dialog, and refreshView
     * then puts the stored value back into the field in manual mode.
     */
    protected void applyEnteredCircumference() {
        String textMm = circumferenceEdit.getText().toString();

        Double newWheelCircumferenceMm = TypeConverter.parseCircumferenceM(textMm);

        if ((newWheelCircumferenceMm == null) || (newWheelCircumferenceMm <= 0) || (newWheelCircumferenceMm >= 2.75)) {
            Dialogs.showOkDialog(getHostActivity(), 0, R.string.Invalid_wheel_circumference, R.string.Invalid_wheel_circumference_desc);
            refreshView();
            return;
        }

        StdCfgManager.getInstance().setWheelCircumference(boltId, sensorId, newWheelCircumferenceMm, TAG);
        refreshView();
    }

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }
}
