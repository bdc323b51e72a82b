/*
 * Stores display configurations for one device type in five SharedPreferences instances named
 * after that type. They hold the JSON bodies, names, error markers and selections keyed by id,
 * plus an id counter. New configurations are built from the type's raw JSON templates, and each
 * gets a sequential zero-padded id. saveConfiguration writes the body, name and validity marker
 * together. A configuration with no visible pages is marked invalid and loses every selection that
 * points to it. setSelectedConfiguration refuses invalid configurations, and a selection lookup
 * returns null once its target body is gone. loadConfiguration prefers the separately stored name
 * over the one inside the JSON.
 */
package com.ralrevio.support.rflkt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import app.display2.ButtonConfig;
import app.display2.ButtonFlags;
import app.display2.DisplayConfig;
import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;

public class ConfigStore {
    @NonNull
    private static final String TAG = "DisplayCfgDataStore";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * Maps configuration id to its JSON text. A configuration exists only while its id is a key
     * here.
     */
    @NonNull
    private final SharedPreferences customPrefs;

    /**
     * Maps id to an error reason. Any entry here makes that configuration invalid for selection.
     */
    @NonNull
    private final SharedPreferences errorPrefs;

    /**
     * Maps a selection key to a configuration id. For per-type selections the key is the type
     * number in decimal.
     */
    @NonNull
    private final SharedPreferences selectPrefs;

    /**
     * Maps id to the display name. loadConfiguration lets this override the name stored inside the
     * JSON.
     */
    @NonNull
    private final SharedPreferences namesPrefs;

    /**
     * Holds the long counter under key "id" that nextId advances.
     */
    @NonNull
    private final SharedPreferences idPrefs;

    @NonNull
    private final Context context;

    private final int type;

    /**
     * Every file name is built from the type's name, so stores for different types keep separate
     * entries.
     */
    public ConfigStore(int type, @NonNull Context context) {
        String name = ConfigStore.class.getSimpleName() + "_" + DisplayCfgType.typeName(type);
        customPrefs = context.getSharedPreferences(name + "_custom", Context.MODE_PRIVATE);
        errorPrefs = context.getSharedPreferences(name + "_error", Context.MODE_PRIVATE);
        selectPrefs = context.getSharedPreferences(name + "_select", Context.MODE_PRIVATE);
        namesPrefs = context.getSharedPreferences(name + "_names", Context.MODE_PRIVATE);
        idPrefs = context.getSharedPreferences(name + "_names", Context.MODE_PRIVATE);
        this.type = type;
        this.context = context;
    }

    /**
     * Unknown types are logged and get the RFLKT default name.
     */
    private static String defaultNameFor(@NonNull Context context, int configType) {
        Resources r = context.getResources();
        switch (configType) {
            case 0:
                return r.getString(R.string.display_cfg_default_name_echo);
            case 1:
                return r.getString(R.string.display_cfg_default_name_rflkt);
            case 2:
                return r.getString(R.string.display_cfg_default_name_timex);
            default:
                PrefixLogger.logStatic(configType);
                return r.getString(R.string.display_cfg_default_name_rflkt);
        }
    }

    /**
     * Reads the counter (0 when absent), stores counter+1 and returns it padded to nine digits, so
     * the first id is "000000001". Padding makes string order equal creation order in
     * getConfigurationIds. apply updates the in-memory value at once, so back-to-back calls return
     * distinct ids.
     */
    @NonNull
    private String nextId() {
        long idL = idPrefs.getLong("id", 0) + 1;

        final SharedPreferences.Editor editor = idPrefs.edit();
        editor.putLong("id", idL);
        editor.apply();

        return String.format(Locale.US, "%09d", idL);
    }

    /**
     * Matching keys are gathered first and then removed in one editor, so the map returned by
     * getAll is not changed while it is being looped over.
     */
    private void removeSelectionsByValue(String cfgId) {
        List<String> selectionsToRemove = new ArrayList<>();

        Map<String, ?> selections = selectPrefs.getAll();
        for (String selectionKey : selections.keySet()) {
            String selectedCfgId = selectPrefs.getString(selectionKey, "");
            if (selectedCfgId.equals(cfgId)) {
                // Selection points at this configuration - remove it
                selectionsToRemove.add(selectionKey);
            }
        }

        SharedPreferences.Editor editor = selectPrefs.edit();
        for (String selectionKey : selectionsToRemove) {
            editor.remove(selectionKey);
        }
        editor.apply();
    }

    /**
     * Builds a configuration from the type's default template with a fresh id and the given name.
     * Nothing is stored, so the caller must call saveConfiguration. With makeEmpty, all pages are
     * removed and, except on Timex, every slot in ButtonFlags.ALL whose action is not
     * hardware-bound is cleared.
     */
    @NonNull
    public DisplayConfig createConfiguration(@NonNull String name, boolean makeEmpty) {
        Resources r = context.getResources();

        DisplayConfig cfg;
        switch (type) {
            case 0:
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_echo_default);
                break;
            case 1:
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_rflkt_default);
                break;
            case 2:
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_timex_default);
                break;
            default:
                PrefixLogger.logStatic("Unexpected enum constant " + type);
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_rflkt_default);
                break;
        }

        cfg.setId(nextId());
        cfg.setName(name);
        if (makeEmpty) {
            cfg.clearPages();

            if (!DisplayCfgType.isTimex(type)) {
                ButtonConfig buttons = cfg.getButtons();
                for (int buttonFlag : ButtonFlags.ALL) {
                    RemoteButton rb = RemoteButton.fromName(buttons.getAction(buttonFlag));
                    // Hardware-bound actions are kept because the buttons editor refuses to change
                    // them.
                    if (rb != null && rb.isHardwareButton()) {
                        LOG.info("buildDefaultEmptyConfiguration keeping", buttonFlag, rb);
                    } else {
                        buttons.setAction(buttonFlag, null);
                    }
                }
            }
        }
        return cfg;
    }

    /**
     * Works like createConfiguration but uses the type's simple template and never empties it. The
     * result is not stored either.
     */
    @NonNull
    public DisplayConfig createSimpleConfiguration(@NonNull String name) {
        Resources r = context.getResources();

        DisplayConfig cfg;
        switch (type) {
            case 0:
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_echo_simple);
                break;
            case 1:
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_rflkt_simple);
                break;
            case 2:
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_timex_simple);
                break;
            default:
                PrefixLogger.logStatic("Unexpected enum constant " + type);
                cfg = DisplayConfig.fromResource(r, R.raw.display_cfg_rflkt_simple);
                break;
        }

        cfg.setId(nextId());
        cfg.setName(name);
        return cfg;
    }

    public boolean hasCustomConfiguration(String configId) {
        Map<String, ?> map = customPrefs.getAll();
        return map.keySet().contains(configId);
    }

    /**
     * Compares against every stored name with exact, case-sensitive equality.
     */
    public boolean hasConfigurationName(@NonNull String cfgName) {
        Map<String, ?> map = namesPrefs.getAll();
        return map.values().contains(cfgName);
    }

    public void removeConfiguration(@NonNull DisplayConfig config) {
        removeConfigurationById(config.getId());
    }

    /**
     * Removes the body first, then any selections pointing to the id, then its error marker and
     * its name.
     */
    public void removeConfigurationById(@NonNull String cfgId) {
        SharedPreferences.Editor editor = customPrefs.edit();
        editor.remove(cfgId);
        editor.apply();

        removeSelectionsByValue(cfgId);

        editor = errorPrefs.edit();
        editor.remove(cfgId);
        editor.apply();

        editor = namesPrefs.edit();
        editor.remove(cfgId);
        editor.apply();
    }

    /**
     * The name written by saveConfiguration replaces the stored one. Nothing happens when cfgId
     * has no loadable configuration.
     */
    public void renameConfiguration(@NonNull String cfgId, @NonNull String cfgName) {
        DisplayConfig config = loadConfiguration(cfgId);
        if (config != null) {
            config.setId(cfgId);
            config.setName(cfgName);
            saveConfiguration(config);
        }
    }

    /**
     * Saves a copy of the configuration stored under cfgId with a new id and the given name, and
     * returns the copy. Returns null, saving nothing, when cfgId has no loadable configuration.
     */
    @Nullable
    public DisplayConfig copyConfiguration(@NonNull String cfgId, @NonNull String newName) {
        DisplayConfig config = loadConfiguration(cfgId);
        if (config == null) {
            LOG.error("copyConfiguration no configuration for", cfgId);
            return null;
        }
        // The copy gets a new id before saving, so the original entry is left untouched.
        config.setId(nextId());
        config.setName(newName);
        saveConfiguration(config);
        return config;
    }

    /**
     * Returns null when no body is stored under cfgId or when its JSON cannot be parsed.
     */
    @Nullable
    public DisplayConfig loadConfiguration(@NonNull String cfgId) {
        String json = customPrefs.getString(cfgId, null);
        if (json == null) {
            return null;
        }

        DisplayConfig cfg = DisplayConfig.fromJsonString(json);
        if (cfg == null) {
            return null;
        }

        //
        // Use the name stored for this id over the name saved in the configuration
        //

        String cfgName = getConfigurationName(cfgId);
        if (cfgName != null) {
            cfg.setName(cfgName);
        }

        return cfg;
    }

    @NonNull
    public List<String> getConfigurationIds() {
        Map<String, ?> map = customPrefs.getAll();
        List<String> lst = new ArrayList<>(map.keySet());
        // Ids are zero-padded, so this sort lists configurations oldest first.
        Collections.sort(lst);
        return lst;
    }

    @Nullable
    public String getConfigurationName(@NonNull String cfgId) {
        return namesPrefs.getString(cfgId, null);
    }

    public int getType() {
        return type;
    }

    @NonNull
    public Context getContext() {
        return context;
    }

    public String getDefaultName() {
        return defaultNameFor(context, type);
    }

    /**
     * Per-type selections use the decimal type number as the key, for example "1" for type 1.
     */
    @Nullable
    public String getSelectedIdForType(int configType) {
        return getSelectedConfigurationId(Integer.toString(configType));
    }

    @Nullable
    public String getSelectedConfigurationId(String selectId) {
        String id = selectPrefs.getString(selectId, null);

        //
        // Check that configuration still exists and selection is valid
        //

        if (id == null) {
            return null;
        } else {
            // A stale selection whose configuration body is gone reads as null, but it is not
            // removed here.
            return hasCustomConfiguration(id) ? id : null;
        }
    }

    @Nullable
    public String getSelectedName(int configType) {
        String id = getSelectedConfigurationId(Integer.toString(configType));
        return id == null ? null : getConfigurationName(id);
    }

    @Nullable
    public String getSelectedNameFor(@NonNull String selectId) {
        String id = getSelectedConfigurationId(selectId);
        return id == null ? null : getConfigurationName(id);
    }

    /**
     * Returns false whenever the selection is missing or stale.
     */
    public boolean isSelected(@NonNull String cfgId, @NonNull String selectId) {
        String id = getSelectedConfigurationId(selectId);
        return cfgId.equals(id);
    }

    /**
     * An id that was never saved also counts as valid, since only an error entry marks it invalid.
     */
    public boolean isConfigurationValid(String cfgId) {
        return !errorPrefs.contains(cfgId);
    }

    public void setConfigurationName(String cfgId, String cfgName) {
        SharedPreferences.Editor editor = namesPrefs.edit();
        editor.putString(cfgId, cfgName);
        editor.apply();
    }

    /**
     * Saves nothing if the config cannot be turned into JSON. Otherwise it writes the body and
     * name and then sets or clears the error marker.
     */
    public void saveConfiguration(@NonNull DisplayConfig config) {
        JSONObject json = config.toJson();
        if (json == null) {
            LOG.error("saveConfiguration toJsonF FAILED");
            return;
        }
        String cfgId = config.getId();

        SharedPreferences.Editor editor = customPrefs.edit();
        editor.putString(cfgId, json.toString());
        editor.apply();

        editor = namesPrefs.edit();
        editor.putString(cfgId, config.getName());
        editor.apply();

        editor = errorPrefs.edit();
        // A configuration with zero visible pages gets the "No pages" marker and loses its
        // selections. A later save with pages clears the marker but does not bring the selections
        // back.
        if (config.getVisiblePages().size() == 0) {
            // Empty configurations cannot be used
            editor.putString(cfgId, "No pages");
            removeSelectionsByValue(cfgId);
        } else {
            editor.remove(cfgId);
        }
        editor.apply();
    }

    public void setSelectedConfigurationForType(int configType, @NonNull String cfgId) {
        setSelectedConfiguration(Integer.toString(configType), cfgId);
    }

    /**
     * An invalid configuration is only logged, and the existing selection stays as it was.
     */
    public void setSelectedConfiguration(@NonNull String selectId, @NonNull String cfgId) {
        if (isConfigurationValid(cfgId)) {
            SharedPreferences.Editor editor = selectPrefs.edit();
            editor.putString(selectId, cfgId);
            editor.apply();
        } else {
            LOG.error("setSelectedConfigurationId", selectId, getConfigurationName(cfgId), "cannot select invalid config");
        }
    }
}
