package app.sensor.processor;

import com.ralrevio.crux.track.CruxDefn;

import java.util.Map;

import app.device.api.DeviceInfoKey;
import app.device.api.SensorInfo;
import app.device.helper.FirmwareVersionHelper;
import app.fit.session.StdValue;
import app.log.Log2;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;

/**
 * Exposes the firmware version of a sensor and whether an upgrade is available.
 */
public class FirmwareVersionProcessor extends BaseProcessor {

    @androidx.annotation.h0
    private static final String TAG = "StdFirmwareVersionProcessor";

    @androidx.annotation.h0
    private final SensorInfo versionSource;

    public FirmwareVersionProcessor(@androidx.annotation.h0 Host host, @androidx.annotation.h0 SensorInfo versionSource) {
        super(host);
        this.versionSource = versionSource;

        versionSource.removeInfoListener(listener);

        if (versionSource instanceof FirmwareVersionHelper) {
            FirmwareVersionHelper helper = (FirmwareVersionHelper) versionSource;
            // The helper gets its product type from the host at construction.
            helper.setProductType(host.getUpgradeSource());
        }
    }

    // ===========================================================================================

    private final SensorInfo.InfoChangeListener listener = new SensorInfo.InfoChangeListener() {
        @Override
        public void onInfoAdded(@androidx.annotation.h0 String key, @androidx.annotation.h0 String value) {
            // Each added info entry triggers a host refresh. Removal only logs.
            Log2.info(TAG, "<< FirmwareVersion onFirmwareUpgradeRequired", key, value);
            getHost().refresh();
        }

        @Override
        public void onInfoRemoved(@androidx.annotation.h0 String key) {
            Log2.info(TAG, "<< FirmwareVersion onFirmwareVersion", key);
        }
    };

    // ===========================================================================================

    /**
     * @return the current version string
     */
    @androidx.annotation.i0
    public String getFirmwareVersion() {
        return versionSource.getName();
    }

    /**
     * @return the current version number
     */
    @androidx.annotation.i0
    public Integer getFirmwareVersionNumber() {
        String versionString = versionSource.getName();
        // A null name gives null instead of being parsed.
        return versionString == null ? null : TypeConverter.parseVersion(versionString);
    }

    /**
     *
     * @return FirmwareVersion in raw format
     */
    @androidx.annotation.i0
    public String getFirmwareVersionRaw() {
        return versionSource.getName();
    }

    /**
     * Map of component versions.
     */
    @androidx.annotation.h0
    public Map<DeviceInfoKey, String> getComponentVersions() {
        return versionSource.getAllInfo();
    }

    @Override
    @androidx.annotation.h0
    protected Host getHost() {
        return (Host) super.getHost();
    }

    // ===========================================================================================
    // FWU Info

    /**
     * @return the upgrade version
     */
    @androidx.annotation.i0
    public String getUpdateVersion() {
        // The upgrade version is the model string, returned only when info is present.
        // getVersion(false) returns the model regardless.
        return versionSource.hasInfo() ? versionSource.getModel() : null;
    }

    @androidx.annotation.i0
    public String getVersion(boolean upgrade) {
        return upgrade ? getUpdateVersion() : versionSource.getModel();
    }

    public boolean isUpdateAvailable() {
        return versionSource.hasInfo();
    }

    @Override
    @androidx.annotation.h0
    protected String getName2() {
        return TAG;
    }

    @Override
    @androidx.annotation.i0
    public StdValue create(@androidx.annotation.h0 CruxDefn defn) {
        // This processor produces no value for any definition.
        return null;
    }

    /**
     * Supplies the refresh callback and the product type passed to a FirmwareVersionHelper.
     */
    public interface Host extends ProcessorHost {
        void refresh();
        @androidx.annotation.h0
        DeviceType getUpgradeSource();
    }

}
