/*
 * Shows one sensor's front or rear gear setup as a list of editable rows and writes every edit
 * back through StdCfgManager. The arguments carry the app token, sensor id and gear type.
 * onCreateView loads the config and wires the add and remove buttons, and onResume builds the
 * rows. onStart and onStop attach and detach a listener that rebuilds the rows when the matching
 * setting changes for this sensor. Row edits, add and remove all change the shared gearCfg in
 * place and then save it.
 */
package app.elvarex;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.log.Log2;

import com.ralrevio.crux.data_types.CruxElvaRexCfg;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.view.StdIntegerUpDownView;

import com.ralrevio.boltcompanion.R;

public class ElvaRexListFragment extends StdFragment {
    
    @NonNull private static final String TAG = "CruxElvaRexCfgListFragment";

    /**
     * The gear type is stored as a Serializable, matching the cast in getGearType.
     */
    public static ElvaRexListFragment newInstance(@Nullable String appToken, int sensorId, int gearType) {
        ElvaRexListFragment fragment = new ElvaRexListFragment();
        
        Bundle args = new Bundle();
        args.putString("appToken", appToken);
        args.putInt("sensorId", sensorId);
        args.putSerializable("gearType", gearType);
        fragment.setArguments(args);
        
        return fragment;
    }

    @Nullable
    private String getAppToken() {
        return getArgumentsOrNew().getString("appToken");
    }

    private int getGearType() {
        return ((Integer) getArgumentsOrNew().getSerializable("gearType"));
    }

    private int getSensorId() {
        // Bundle.getInt yields 0 when the key is absent.
        return getArgumentsOrNew().getInt("sensorId");
    }

    /**
     * Set in onCreateView. Until then refreshView logs an error and returns.
     */
    @Nullable private LinearLayout listLayout;
    /**
     * Loaded in onCreateView and shared by every row listener and button handler, each of which
     * changes it in place.
     */
    @Nullable private CruxElvaRexCfg gearCfg;

    private final StdCfgManager.CfgChangeReceiver sensorListener = new StdCfgManager.CfgChangeReceiver() {

        @Override
        protected void onSensorCfgChanged(@Nullable String appToken1, int sensorId, @NonNull SettingKey key, @Nullable String value) {
            // Events for other sensors are ignored. Gear type 0 reacts only to FRONT_GEAR_CFG and
            // gear type 1 only to REAR_GEAR_CFG, so a front editor is not redrawn by rear changes.
            if (sensorId != getSensorId()) return;
            int gearType = getGearType();
            if (key == SettingKey.FRONT_GEAR_CFG && gearType == 0) {
                Log2.event(TAG, "onSensorCfgChanged", appToken1, sensorId, key);
                refreshView();
            } else if (key == SettingKey.REAR_GEAR_CFG && gearType == 1) {
                Log2.event(TAG, "onSensorCfgChanged", appToken1, sensorId, key);
                refreshView();
            }
        }

    };
    
    /**
     * Rebuilds every row from gearCfg instead of updating rows in place, so the list shows the
     * stored tooth counts.
     */
    private void refreshView() {
        View view = getView();
        if (view == null) {
            Log2.error(TAG, "refreshView no view");
            return;
        }

        final Context context = view.getContext();
        if (context == null) {
            Log2.error(TAG, "refreshView context is null");
            return;
        }

        if (listLayout == null) {
            Log2.error(TAG, "refreshView mList is null");
            return;
        }

        // Rows are cleared before the null check on gearCfg, so a missing config leaves an empty
        // list rather than stale rows.
        listLayout.removeAllViews();

        if (gearCfg == null) {
            Log2.error(TAG, "refreshView mCruxElvaRexCfg is null");
            return;
        }

        final int n = gearCfg.getCogCount();
        for (int i = 0; i < n; i++) {
            // The loop index is copied into a final variable so that each row's listener edits its
            // own cog.
            final int index = i;
            final int value = gearCfg.getCogToothCount(i);
            GearRowView view1 = new GearRowView(context, i, value, new StdIntegerUpDownView.OnValueChangedListener() {
                @Override
                public void onValueChanged(int newValue) {
                    Log2.trace(TAG, "onChange", index, newValue);
                    // An accepted value is saved. A rejected one triggers a rebuild, so the row
                    // shows the stored count again instead of the refused value.
                    if (gearCfg.setCogToothCount(index, newValue)) {
                        saveGearCfg();
                    } else {
                        refreshView();
                    }
                }
            });
            listLayout.addView(view1);
        }
    }
    
    private void saveGearCfg() {
        if (gearCfg == null) {
            Log2.error(TAG, "save mCruxElvaRexCfg is null");
            return;
        }
        
        // Saves under the same token, sensor id and gear type that were used to load the config.
        getCfgManager().setElvaRexCfg(getAppToken(), getSensorId(), getGearType(), gearCfg);
    }

    @NonNull
    public StdCfgManager getCfgManager() {
        return StdCfgManager.getInstance();
    }

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    public int getLayoutId() {
        return R.layout.crux_bike_gear_cfg_builder_fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        listLayout = view.findViewById(R.id.cbgcbf_list);

        View add = view.findViewById(R.id.cbgcbf_add);
        if (add != null) {
            View.OnClickListener lis = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gearCfg == null) {
                        Log2.error(TAG, "onClick mCruxElvaRexCfg is null");
                        return;
                    }
                    // The config is saved whatever addCog returns.
                    gearCfg.addCog();
                    saveGearCfg();
                }
            };
            add.setOnClickListener(lis);
        }

        View remove = view.findViewById(R.id.cbgcbf_remove);
        if (remove != null) {
            View.OnClickListener lis = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gearCfg == null) {
                        Log2.error(TAG, "onClick mCruxElvaRexCfg is null");
                        return;
                    }
                    // As with add, the config is saved whatever removeCog returns.
                    gearCfg.removeCog();
                    saveGearCfg();
                }
            };
            remove.setOnClickListener(lis);
        }
        
        // Loaded after the buttons are wired but before the view is returned, so it is in place
        // when onResume calls refreshView.
        gearCfg = getCfgManager().getElvaRexCfg(getAppToken(), getSensorId(), getGearType());

        return view;
    }

    @Override
    public void onResume() {
        Log2.info(TAG, "onResume");
        super.onResume();

        refreshView();
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();

        // The listener is attached in onStart and detached in onStop, so change events reach this
        // fragment only while it is started.
        sensorListener.attach(getHostActivity());
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        super.onStop();

        sensorListener.detach();
    }


}
