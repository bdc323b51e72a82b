/*
 * Renders an HTML configuration page through the HtmlPage builder and offers two actions from it.
 * Each request rebuilds the page: the common header, two action buttons and a link bar, then
 * whichever section or action the request's actionId selects. The section builders read values
 * from the StdCfgManager and StdSensorManager singletons. They must run between startPage and
 * buildResponse, because they only append to the per-thread buffer.
 */
package app.webserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.ProfileSettingKey;
import app.config2.SettingKey;
import app.config2.StdCfgManager;
import app.log.Log2;
import app.sensor.std.StdSensor;
import app.sensor.std.StdSensorManager;

import com.ralrevio.support.managers.StdLogcatFileSaverManager;

import fi.iki.elonen.NanoHTTPD;

import java.util.TimeZone;

/**
 * HtmlPage endpoint that allows navigation/update of cfg
 */
public class CfgEndpoint extends HtmlPage {

    /**
     * Log tag for this endpoint's request logging.
     */
    @NonNull private static final String TAG = "StdWebServerHtmlPage_StdCfgManager";

    /**
     * WebServerEndpoint adds the leading slash, so requests whose URI starts with "/StdCfgManager"
     * are routed here.
     */
    public CfgEndpoint() {
        super("Config", "StdCfgManager");
    }

    /**
     * Writes one master table of data-type-1 keys read as app-wide values. It then writes one
     * table per profile id of data-type-2 keys, read as raw per-profile values.
     */
    protected void addAppCfgSection() {
        StdCfgManager cfg = StdCfgManager.getInstance();

        addHeading2("App Cfg");

        addHeading3("Master Profile");
        startTable("Cfg", "Value");
        // Only data-type-1 keys belong in the master table; type 2 keys are shown by the profile
        // loop below and type 0 keys by addUserSection.
        for (ProfileSettingKey key : ProfileSettingKey.VALUES) {
            if (key.getDataType() == 1) {
                Object val = cfg.getAppValue(null, key);
                key.ordinal();
                addRow(key.toString(), val.toString());
            }
        }
        endTable();

        // Add each profile cfg
        for (Integer profileId : cfg.getProfileIds(null, false, false)) {
            addHeading3("Profile: " + profileId + " " + cfg.getProfileName(null, profileId));
            startTable("Cfg", "Value");
            for (ProfileSettingKey key : ProfileSettingKey.VALUES) {
                if (key.getDataType() == 2) {
                    Object val = cfg.getRawValue(null, profileId, key);
                    key.ordinal();
                    addRow(key.toString(), val.toString());
                }
            }
            endTable();
        }
    }

    /**
     * Writes one heading and table per sensor, in the order getSensors returns them.
     */
    protected void addSensorSection() {
        addHeading2("Sensor Cfg");
        StdSensorManager sensorManager = StdSensorManager.getInstance();
        for (StdSensor sensor : sensorManager.getSensors()) {
            addSensorCfg(sensor);
        }
    }

    protected void addSensorCfg(@NonNull StdSensor sensor) {
        addHeading3("Sensor: " + sensor.getFullName(true));
        StdCfgManager cfg = StdCfgManager.getInstance();
        int sensorId = sensor.getSensorId();
        startTable("Cfg", "Value");
        // Unlike the profile tables, there is no data-type filter here: every SettingKey is read
        // for this sensor's id.
        for (SettingKey key : SettingKey.VALUES) {
            Object val = cfg.getSensorCfg(null, sensorId, key);
            addRow(key.toString(), val.toString());
        }
        endTable();
    }

    /**
     * User-level keys are those of data type 0, read without a profile id.
     */
    protected void addUserSection() {
        StdCfgManager cfg = StdCfgManager.getInstance();

        addHeading2("User Cfg");

        startTable("Cfg", "Value");
        for (ProfileSettingKey key : ProfileSettingKey.VALUES) {
            if (key.getDataType() == 0) {
                Object val = cfg.getUserValue(key);

                // TIME_ZONE gets a custom cell: the display name plus the raw offset divided from
                // milliseconds into seconds, e.g. 3600000 ms shows as 3600. AVATAR_PATH adds no
                // row at all.
                switch (key) {
                    case TIME_ZONE:
                        TimeZone tz = (TimeZone) val;
                        addRow(key.toString(), tz.getDisplayName() + " " + (tz.getRawOffset() / 1000));
                        break;
                    case AVATAR_PATH:
                        break;
                    default: {
                        addRow(key.toString(), val.toString());
                        break;
                    }
                }

            }
        }
        endTable();
    }

    /**
     * When the actionId parameter is absent, getActionId yields "" and the switch falls to
     * default. The page then holds only the header, the buttons and the link bar.
     */
    @Nullable
    @Override
    public NanoHTTPD.Response serve(@NonNull NanoHTTPD.Method method, @NonNull String path, @NonNull NanoHTTPD.IHTTPSession session) {
        StdCfgManager cfg = StdCfgManager.getInstance();

        startPage();

        // The buttons and link bar are written before the action runs, so every response carries
        // them, including responses to actions that add no section.
        addForm("Set Verbose", "SetLogLevelVerbose");
        addForm("Rotate Logs", "RotateLogs");

        addBreak();

        startLinkBar("User Cfg", "ShowUserCfg",
                "App Cfg", "ShowAppCfg",
                "Sensor Cfg", "ShowSensorCfg");

        String actionId = getActionId(session);
        Log2.verbose(TAG, "onWebRequest actionId=" + actionId);

        switch (actionId) {
            case "SetLogLevelVerbose": {
                // Sets log level 2 through the config manager; no section is added to the page.
                cfg.setLogLevel(null, 2);
                break;
            }
            case "ShowSensorCfg": {
                addSensorSection();
                break;
            }
            case "ShowAppCfg": {
                addAppCfgSection();
                break;
            }
            case "ShowUserCfg": {
                addUserSection();
                break;
            }
            case "RotateLogs": {
                // Asks the logcat file saver singleton to rotate its file; the response is the
                // bare page.
                StdLogcatFileSaverManager.getInstance().rotateLogFile();
                break;
            }
            default: {
                break;
            }
        }

        return buildResponse();
    }

}
