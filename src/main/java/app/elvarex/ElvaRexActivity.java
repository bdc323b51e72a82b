/*
 * Opens the gear configuration editor for one sensor. start() packs the app token, sensor id and
 * gear type into the launching intent, and onCreate() reads them back and hands them to an
 * ElvaRexListFragment placed in the layout's fragment container.
 */
package app.elvarex;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.log.Log2;

import com.ralrevio.boltcompanion.R;

public class ElvaRexActivity extends Activity {

    /**
     * The three extra keys here must match the ones the private getters below read back.
     */
    public static void start(@NonNull Activity hostActivity, String appToken, int sensorId, int gearType) {
        Intent intent = new Intent(hostActivity, ElvaRexActivity.class);
        intent.putExtra("appToken", appToken);
        intent.putExtra("sensorId", sensorId);
        intent.putExtra("gearType", gearType);
        hostActivity.startActivity(intent);
    }

    private String getAppToken() {
        return getIntent().getStringExtra("appToken");
    }

    private int getGearType() {
        Intent intent = getIntent();
        // A missing intent is reported as an assertion and falls back to gear type 0.
        if (intent == null) {
            Log2.reportAssertion("GearType is null");
            return 0;
        }
        return ((Integer) intent.getSerializableExtra("gearType"));
    }

    private int getSensorId() {
        // Falls back to -1 when no sensor id extra was supplied.
        return getIntent().getIntExtra("sensorId", -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crux_bike_gear_cfg_builder_activity);

        ElvaRexListFragment fragment = ElvaRexListFragment.newInstance(getAppToken(), getSensorId(), getGearType());

        // replace swaps out whatever fragment already occupies the container, so only one list
        // fragment sits there.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.cbgcla_fragment, fragment, null);
        ft.commit();
    }
}
