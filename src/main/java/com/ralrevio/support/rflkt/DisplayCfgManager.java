package com.ralrevio.support.rflkt;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.StdCfgManager;
import app.display2.DisplayConfig;
import app.log.PrefixLogger;
import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.StdApp;

/**
 * Chooses the configuration a display device shows, by device type (DisplayCfgType). The current
 * configuration is the one selected in the configuration list for the current workout profile,
 * else the one selected for the type, else the type's default configuration. The default, empty
 * and simple configurations come from res/raw and are read once per type; they are never stored.
 */
public class DisplayCfgManager {

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("DisplayCfgManager");

    @Nullable
    private static DisplayCfgManager instance;

    @NonNull
    private final Context context;

    @NonNull
    private final ConfigStore[] stores = new ConfigStore[3];
    @NonNull
    private final DisplayConfig[] defaultConfigs = new DisplayConfig[3];
    @NonNull
    private final DisplayConfig[] emptyConfigs = new DisplayConfig[3];
    @NonNull
    private final DisplayConfig[] simpleConfigs = new DisplayConfig[3];

    public DisplayCfgManager(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Uses the application context from StdApp, which must be started. */
    @NonNull
    public static synchronized DisplayCfgManager getInstance() {
        if (instance == null) {
            instance = new DisplayCfgManager(StdApp.getContext());
        }
        return instance;
    }

    /** Unknown types are logged and treated as the second type (1). */
    private static int index(int type) {
        if (type == DisplayCfgType.ECHO || type == DisplayCfgType.RFLKT || type == DisplayCfgType.TIMEX) {
            return type;
        }
        LOG.error("unexpected display type", type);
        return DisplayCfgType.RFLKT;
    }

    @NonNull
    public synchronized ConfigStore getConfigStore(int type) {
        int i = index(type);
        if (stores[i] == null) {
            stores[i] = new ConfigStore(i, context);
        }
        return stores[i];
    }

    /**
     * The selection key of the current workout profile, as the configuration list stores
     * selections; null when the profile can't be read.
     */
    @Nullable
    public static String getCurrentSelectionKey() {
        try {
            return Integer.toString(StdCfgManager.getInstance().getProfileId(null));
        } catch (RuntimeException e) {
            LOG.error("getCurrentSelectionKey", e);
            return null;
        }
    }

    /** The configuration the device of this type should show now. */
    @NonNull
    public DisplayConfig getCurrentConfig(int type) {
        ConfigStore store = getConfigStore(type);
        String cfgId = null;
        String profileKey = getCurrentSelectionKey();
        if (profileKey != null) {
            cfgId = store.getSelectedConfigurationId(profileKey);
        }
        if (cfgId == null) {
            cfgId = store.getSelectedIdForType(index(type));
        }
        if (cfgId != null) {
            DisplayConfig cfg = store.loadConfiguration(cfgId);
            if (cfg != null) {
                return cfg;
            }
            LOG.error("getCurrentConfig failed to load", cfgId);
        }
        return getDefaultConfig(type);
    }

    /** The type's default configuration from res/raw. */
    @NonNull
    public synchronized DisplayConfig getDefaultConfig(int type) {
        int i = index(type);
        if (defaultConfigs[i] == null) {
            defaultConfigs[i] = load(i, DEFAULT_RES, "default");
        }
        return defaultConfigs[i];
    }

    /** The type's default configuration with every page removed. */
    @NonNull
    public synchronized DisplayConfig getEmptyConfig(int type) {
        int i = index(type);
        if (emptyConfigs[i] == null) {
            DisplayConfig cfg = load(i, DEFAULT_RES, "empty");
            cfg.clearPages();
            emptyConfigs[i] = cfg;
        }
        return emptyConfigs[i];
    }

    /** The type's simple configuration from res/raw. */
    @NonNull
    public synchronized DisplayConfig getSimpleConfig(int type) {
        int i = index(type);
        if (simpleConfigs[i] == null) {
            simpleConfigs[i] = load(i, SIMPLE_RES, "simple");
        }
        return simpleConfigs[i];
    }

    private static final int[] DEFAULT_RES = {R.raw.display_cfg_echo_default, R.raw.display_cfg_rflkt_default,
            R.raw.display_cfg_timex_default};
    private static final int[] SIMPLE_RES = {R.raw.display_cfg_echo_simple, R.raw.display_cfg_rflkt_simple,
            R.raw.display_cfg_timex_simple};

    /** Each built-in configuration gets its own id and name, so the device tells them apart. */
    @NonNull
    private DisplayConfig load(int i, @NonNull int[] resIds, @NonNull String kind) {
        Resources r = context.getResources();
        DisplayConfig cfg = DisplayConfig.fromResource(r, resIds[i]);
        if (cfg == null) {
            LOG.error("load failed", DisplayCfgType.typeName(i), kind);
            cfg = new DisplayConfig();
        }
        String id = DisplayCfgType.typeName(i).toLowerCase(java.util.Locale.US) + "_" + kind;
        cfg.setId(id);
        cfg.setName(id);
        return cfg;
    }
}
