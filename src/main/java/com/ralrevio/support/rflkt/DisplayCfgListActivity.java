/*
 * Activity that shows the display configuration list for one device type and workout profile.
 * start packs the type, as its name string, and the profile into the launch intent, and the two
 * getters read them back from the intent that started the activity.
 */
package com.ralrevio.support.rflkt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.view.StdActionBarUtils;

public class DisplayCfgListActivity extends Activity  {

    public static void start(Activity context, @DisplayCfgType.DisplayCfgTypeDef int configType, String workoutProfile) {
        final Intent intent = new Intent(context, DisplayCfgListActivity.class);
        // The type is stored by name, and parseType maps it back. A missing extra parses as RFLKT.
        intent.putExtra("DisplayCfgType", DisplayCfgType.typeName(configType));
        intent.putExtra("workoutProfile", workoutProfile);
        context.startActivity(intent);
    }
    
    public @DisplayCfgType.DisplayCfgTypeDef int getDisplayCfgType() {
        final Intent intent = getIntent();
        String str = intent.getStringExtra("DisplayCfgType");
        return DisplayCfgType.parseType(str);
    }
    
    public String getWorkoutProfile() {
        final Intent intent = getIntent();
        return intent.getStringExtra("workoutProfile");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.display_cfg_list_activity);

        StdActionBarUtils.setDisplayHomeAsUpEnabled(this, true);
        // Builds a title from the type name, for example "TIMEX Configurations".
        setTitle(DisplayCfgType.typeName(this.getDisplayCfgType()) + " Configurations");
    }
    
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The action bar up button simply finishes this activity.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
