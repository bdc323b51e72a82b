/*
 * Exposes a sensor's firmware version, its component versions and any pending update by reading
 * through to a SensorInfo source. The constructor registers a listener on that source, so each
 * added info entry asks the host to refresh. When the source is a FirmwareVersionHelper, the
 * constructor also tells it which product type to check upgrades against, taken from the host. The
 * processor yields no data results of its own.
 */
package app.sensor.processor;

import com.ralrevio.crux.track.CruxDefn;

import java.util.Map;

import app.device.api.DeviceInfoKey;
import app.device.api.SensorInfo;
import app.device.helper.FirmwareVersionHelper;
import app.fit.session.DataResults;
import app.log.Log2;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;

/**
 * Exposes the firmware version of a sensor and whether an upgrade is available.
 */
public class FirmwareVersionProcessor extends BaseProcessor {

    @androidx.annotation.NonNull
    private static final String TAG = "StdFirmwareVersionProcessor";

    @androidx.annotation.NonNull
    private final SensorInfo versionSource;

    public FirmwareVersionProcessor(@androidx.annotation.NonNull Host host, @androidx.annotation.NonNull SensorInfo versionSource) {
        super(host);
        this.versionSource = versionSource;

        // The listener field is already set here although it is declared further down, because
        // instance initializers run right after super(host) and before this constructor body.
        versionSource.addInfoListener(listener);

        if (versionSource instanceof FirmwareVersionHelper) {
            FirmwareVersionHelper helper = (FirmwareVersionHelper) versionSource;
            helper.setProductType(host.getUpgradeSource());
        }
    }

    // ===========================================================================================

    private final SensorInfo.InfoChangeListener listener = new SensorInfo.InfoChangeListener() {
        @Override
        public void onInfoAdded(@androidx.annotation.NonNull String key, @androidx.annotation.NonNull String value) {
            Log2.info(TAG, "<< FirmwareVersion onFirmwareUpgradeRequired", key, value);
            // Only additions trigger a refresh; removals below are just logged.
            getHost().refresh();
        }

        @Override
        public void onInfoRemoved(@androidx.annotation.NonNull String key) {
            Log2.info(TAG, "<< FirmwareVersion onFirmwareVersion", key);
        }
    };

    // ===========================================================================================

    /**
     * @return the current version string
     */
    @androidx.annotation.Nullable
    public String getFirmwareVersion() {
        return versionSource.getFirmwareVersion();
    }

    /**
     * @return the current version number
     */
    @androidx.annotation.Nullable
    public Integer getFirmwareVersionNumber() {
        String versionString = versionSource.getFirmwareVersion();
        // A null source version stays null rather than being parsed.
        return versionString == null ? null : TypeConverter.parseVersion(versionString);
    }

    /**
     *
     * @return FirmwareVersion in raw format
     */
    @androidx.annotation.Nullable
    public String getFirmwareVersionRaw() {
        return versionSource.getFirmwareVersion();
    }

    /**
     * Map of component versions.
     */
    @androidx.annotation.NonNull
    public Map<DeviceInfoKey, String> getComponentVersions() {
        return versionSource.getAllInfo();
    }

    @Override
    @androidx.annotation.NonNull
    protected Host getHost() {
        return (Host) super.getHost();
    }

    // ===========================================================================================
    // FWU Info

    /**
     * @return the upgrade version
     */
    @androidx.annotation.Nullable
    public String getUpdateVersion() {
        // Returns null whenever the source reports no update, even if the source holds an update
        // version.
        return versionSource.isUpdateAvailable() ? versionSource.getUpdateVersion() : null;
    }

    @androidx.annotation.Nullable
    public String getVersion(boolean upgrade) {
        // With upgrade true this applies the availability check of getUpdateVersion; with false it
        // returns the source's update version unchecked.
        return upgrade ? getUpdateVersion() : versionSource.getUpdateVersion();
    }

    public boolean isUpdateAvailable() {
        return versionSource.isUpdateAvailable();
    }

    @Override
    @androidx.annotation.NonNull
    protected String getName2() {
        return TAG;
    }

    @Override
    @androidx.annotation.Nullable
    public DataResults create(@androidx.annotation.NonNull CruxDefn defn) {
        // Produces no data results for any definition.
        return null;
    }

    /**
     * Callbacks the processor needs from its owner: refresh runs when sensor info is added, and
     * getUpgradeSource is read once in the constructor.
     */
    public interface Host extends ProcessorHost {
        void refresh();
        @androidx.annotation.NonNull
        DeviceType getUpgradeSource();
    }

}
