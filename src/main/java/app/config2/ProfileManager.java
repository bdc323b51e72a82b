/*
 * Keeps user profiles in step between the sensor profile store and the config store. Most write
 * methods apply the same change first to StdSensorProfileManager and then to StdCfgManager,
 * passing null as the config store's leading name argument unless a name is given. setIntValue
 * writes only to the config store, and the id lookups read only from it. The instance is fetched
 * lazily from the StdApp registry and cached.
 */
package app.config2;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.std.StdSensorProfileManager;

import com.ralrevio.support.managers.StdApp;
import com.ralrevio.support.managers.StdManager;

import java.util.List;

public class ProfileManager extends StdManager {

    @NonNull
    private static final String TAG = "StdProfileManager";

    // Singleton

    @SuppressLint("StaticFieldLeak")
    private static ProfileManager instance;

    @NonNull
    public static ProfileManager getInstance() {
        if (instance == null) {
            instance = StdApp.getManager(ProfileManager.class);
        }
        return instance;
    }

    // Constructor

    public ProfileManager(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onStart3() {}

    @Override
    protected void onStop() {}

    @Override
    @NonNull
    protected String getLogTag() {
        return TAG;
    }

    /**
     * The sensor store receives the id and name but not the age; if its call throws, the config
     * store is left unchanged.
     */
    public void addProfile(int profileId, @NonNull String name, int age) {
        StdSensorProfileManager.getInstance().addProfileBumpingCounter(profileId, name);
        StdCfgManager.getInstance().addAppProfileWithId(null, profileId, name, age);
    }

    public void clearProfileValue(int profileId) {
        StdSensorProfileManager.getInstance().deleteProfile(profileId);
        StdCfgManager.getInstance().removeAppProfile(null, profileId);
    }

    public int getFirstId(@Nullable String name) {
        return StdCfgManager.getInstance().getProfileId(name);
    }

    @NonNull
    public List<Integer> getAllIds(@Nullable String name) {
        return StdCfgManager.getInstance().getProfileIds(name, false, false);
    }

    /**
     * Nothing is deleted: both stores are set to select the fixed id 65535.
     */
    public void clearAllProfileValues() {
        StdSensorProfileManager.getInstance().select(65535, true);
        StdCfgManager.getInstance().setProfileId(null, 65535);
    }

    public void resetValue(int profileId) {
        resetValueForName(null, profileId);
    }

    /**
     * With a null name this is what resetValue does; the sensor store is always selected by id
     * alone.
     */
    public void resetValueForName(@Nullable String name, int profileId) {
        StdSensorProfileManager.getInstance().select(profileId, true);
        StdCfgManager.getInstance().setProfileId(name, profileId);
    }

    public void setNameValue(int profileId, @NonNull String name) {
        StdSensorProfileManager.getInstance().setProfileName(profileId, name);
        StdCfgManager.getInstance().setProfileName(null, profileId, name);
    }

    /**
     * The value passed as age is stored through StdCfgManager.setWorkoutType; the sensor store is
     * not touched.
     */
    public void setIntValue(int profileId, int age) {
        StdCfgManager.getInstance().setWorkoutType(null, profileId, age);
    }
}
