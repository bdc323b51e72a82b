/*
 * Decides whether a device's firmware should be upgraded, using a downloaded list of available
 * versions. Each public check method builds a query URL from one kind of device description and
 * passes it, with the device's current version, to checkVersion. checkVersion answers from the
 * cached list or starts one download, then calls getUpgradeVersion and reports the result through
 * onUpgradeAvailable or onUpToDate. The cache holds both the parsed list and the single in-flight
 * download, and every access to it is synchronized on the cache object. Once a list is cached,
 * later checks reuse it whatever URL they build.
 */
package app.firmware;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.dfu4.RequestProductInfoPacket;
import app.download.Downloader;
import app.download.StringDownloader;
import app.download.UrlBuilder;
import app.fcp.response.ReadDeviceInfoResponsePacket;
import app.log.PrefixLogger;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;

import com.ralrevio.crux.sensor.CruxWahooProductTypeDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public abstract class FirmwareChecker {

    private static final PrefixLogger LOG = new PrefixLogger("FirmwareChecker2");

    @NonNull
    private final Context context;

    @NonNull
    private final DeviceType deviceType;

    /**
     * Shared between callers and the download callbacks. versions stays null until a download
     * parses successfully, and download is non-null only while a download owns the slot.
     */
    private final FirmwareCache cache = new FirmwareCache();

    public FirmwareChecker(@NonNull Context context, @NonNull DeviceType deviceType) {
        this.context = context;
        this.deviceType = deviceType;
    }

    /**
     * called if we think an upgrade is necessary
     */
    protected abstract void onUpgradeAvailable(String version, String upgradeVersion);

    /**
     * called if we think an upgrade is not necessary
     */
    protected void onUpToDate() {

    }

    /**
     * Check for a firmware upgrade, downloading the available versions if they are not cached yet.
     * <p/>
     *
     * @param jsonUrl           location of JSON version file
     * @param versionNameOrCode the current firmware version on the device
     */
    private boolean checkVersion(@NonNull String jsonUrl, @NonNull final String versionNameOrCode) {
        // Returns true when the answer was given from the cache or a download was started, with
        // the result arriving later through a callback. Returns false for an empty version, a
        // download already running, or a failed start.
        LOG.info("checkFirmware", jsonUrl, versionNameOrCode);

        if (versionNameOrCode.isEmpty()) {
            LOG.error("checkFirmware invalid arg versionNameOrCode '", versionNameOrCode, "'");
            return false;
        }

        Collection<FirmwareVersion> cachedVersions;
        // Only the reference is read under the lock, so the callbacks below run without holding
        // it.
        synchronized (cache) {
            cachedVersions = cache.versions;
        }
        if (cachedVersions != null) {
            LOG.warn("checkFirmware versions have already been downloaded");

            String upgradeVersion = getUpgradeVersion(versionNameOrCode);
            if (upgradeVersion != null) {
                onUpgradeAvailable(versionNameOrCode, upgradeVersion);

            } else {
                onUpToDate();
            }
            return true;
        }

        // The downloader is created before the slot is claimed; if another download already holds
        // the slot, this one is dropped without being started.
        StringDownloader download = new StringDownloader(jsonUrl, context,
                new StringDownloader.StringDownloadListener() {
                    @Override
                    public void onProgressChanged(@NonNull StringDownloader dl, int progress) {
                        LOG.debug("checkFirmware onDownloadProgressChanged", progress);
                    }

                    @Override
                    public void onDownloadFailed(@NonNull StringDownloader dl,
                                                 @NonNull Downloader.DownloadError downloadError) {
                        LOG.error("checkFirmware onDownloadFailed", downloadError);

                        // Freeing the slot lets a later check try again; versions remains null, so
                        // the next check downloads again.
                        synchronized (cache) {
                            cache.download = null;
                        }
                    }

                    @Override
                    public void onDownloadComplete(@NonNull StringDownloader dl, @NonNull String result) {
                        LOG.info("checkFirmware onDownloadComplete", result);

                        // parseList returns null only when the payload as a whole is not a JSON
                        // array. An empty array yields an empty list, which is cached, and every
                        // later check reports up to date.
                        List<FirmwareVersion> versionList = FirmwareVersion.parseList(result);
                        if (versionList != null) {

                            synchronized (cache) {
                                cache.versions = new ArrayList<>(versionList);
                            }

                            // getUpgradeVersion reads the list back from the cache through
                            // getVersions, so it must run after the list is stored above.
                            String upgradeVersion = getUpgradeVersion(versionNameOrCode);
                            if (upgradeVersion != null) {
                                onUpgradeAvailable(versionNameOrCode, upgradeVersion);

                            } else {
                                onUpToDate();
                            }

                        } else {
                            LOG.error("checkFirmware onDownloadComplete failed to parse JSON '",
                                    result, "'");
                        }

                        // The slot is freed after both a successful and a failed parse; after a
                        // failed parse versions is still null, so the next check starts a new
                        // download.
                        synchronized (cache) {
                            cache.download = null;
                        }
                    }
                });

        boolean downloadWasStarted = false;
        // The test and the claim happen under one lock, so concurrent callers cannot both start a
        // download; the losers return false below.
        synchronized (cache) {
            if (cache.download == null) {
                cache.download = download;
                downloadWasStarted = true;
            }
        }

        if (downloadWasStarted) {
            LOG.info("checkFirmware starting download of versions", jsonUrl);
            if (download.start().isSuccess()) {
                LOG.info("checkFirmware download started OK");
            } else {
                LOG.info("checkFirmware download start FAILED");
                // The slot is cleared only if it still holds this download, so a download that has
                // claimed the slot in the meantime is left in place.
                synchronized (cache) {
                    if (cache.download == download) {
                        cache.download = null;
                    }
                }
                return false;
            }

        } else {
            LOG.error("checkFirmware download already in progress");
            return false;
        }

        return true;
    }

    @NonNull
    private static UrlBuilder newUrlRequest() {
        return new UrlBuilder().setUrl("https://update.vendor.example/firmware.php");
    }

    /**
     * Used only by the legacy query. Device types without a name here log an error and make
     * checkFromProductType return false without any download.
     */
    @Nullable
    private static String firmwareNameOf(@NonNull DeviceType deviceType) {
        switch (deviceType) {
            case WAHOO_MELNOMEX:
                return "MELNOMEX";
            case WAHOO_RFLKT_PLUS:
                return "RFLKTPlus";
            case MAGELLAN_BOISE:
                return "Boise";
            case MAGELLAN_ECHO:
                return "Echo";
            case STAGES_POWER:
                return "stages";
            case WAHOO_RFLKT:
                return "RFLKT";
            case WAHOO_RPM:
                return "CadencePod";
            default:
                LOG.error("getFirmwareNameFromDeviceName Unexpected device", deviceType);
                return null;
        }
    }

    public boolean checkFromDeviceInfo(@NonNull ReadDeviceInfoResponsePacket deviceInfo,
                                       @NonNull String versionNameOrCode) {
        LOG.info("checkFirmwareUsingDeviceInfo", deviceInfo, versionNameOrCode);

        // The hex strings are concatenated in this fixed order with no separators, so the order of
        // the appends defines the device_info value the server receives.
        String productId1 = TypeConverter.toHex(deviceInfo.getProductId(1));
        String productId0 = TypeConverter.toHex(deviceInfo.getProductId(0));
        String vendorId = TypeConverter.toHex(deviceInfo.getVendorId());
        String hardwareVersion0 = TypeConverter.toHex(deviceInfo.getHardwareVersion());
        String modelNumber0 = TypeConverter.toHex(deviceInfo.getModelNumber(0));
        String modelNumber1 = TypeConverter.toHex(deviceInfo.getModelNumber(1));
        String devCap0 = TypeConverter.toHex(deviceInfo.getDeviceCapabilities(0));
        String devCap1 = TypeConverter.toHex(deviceInfo.getDeviceCapabilities(1));

        String urlDeviceInfo = new StringBuilder()
                .append(productId1)
                .append(productId0)
                .append(vendorId)
                .append(hardwareVersion0)
                .append(modelNumber0)
                .append(modelNumber1)
                .append(devCap0)
                .append(devCap1)
                .toString();

        String jsonUrl = newUrlRequest()
                .putParam("legacy", "0")
                .putParam("device_info", urlDeviceInfo)
                .build();

        return checkVersion(jsonUrl, versionNameOrCode);
    }

    public boolean checkFromHardwareVersion(@NonNull String versionNameOrCode, int hardwareVersion) {
        LOG.info("checkFirmwareUsingDeviceInfo", deviceType, "versionNameOrCode=" + versionNameOrCode,
                "hardwareVersion=" + hardwareVersion);

        // A null here means no product ID is known for this device type, so nothing is fetched.
        Integer productId = CruxWahooProductTypeDevice.fromProductType(deviceType);
        if (productId == null) {
            LOG.warn("checkFirmwareUsingDeviceInfo no product ID match for", deviceType);
            return false;
        }

        // Example: product ID 0x1A2B and hardware version 5 give "1A2B" + "00" + "05" + "0000" +
        // "0000" = "1A2B000500000000". %02X does not truncate, so a hardware version of 300
        // produces "12C" and lengthens the string.
        String urlDeviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X",
                productId, 0, hardwareVersion, 0, 0);

        String jsonUrl = newUrlRequest()
                .putParam("legacy", "0")
                .putParam("device_info", urlDeviceInfo)
                .build();

        return checkVersion(jsonUrl, versionNameOrCode);
    }

    public boolean checkFromProductType(@NonNull String versionNameOrCode) {
        LOG.info("checkFirmwareProductType", versionNameOrCode);

        String firmwareName = firmwareNameOf(deviceType);
        if (firmwareName != null) {
            String jsonUrl = newUrlRequest()
                    .putParam("legacy", "1")
                    .putParam("device_name", firmwareName)
                    .build();

            return checkVersion(jsonUrl, versionNameOrCode);

        } else {
            LOG.error("checkFirmwareProductType failed to find firmware name for productType",
                    deviceType);
            return false;
        }

    }

    /**
     * The device's version is not taken from the packet; "0.0.0" is passed instead. Any current
     * list entry that does not match "0.0.0" is therefore reported as an upgrade. A product ID of
     * -1 stops the check before any download.
     */
    public boolean checkFromProductInfo(@NonNull RequestProductInfoPacket productInfo) {
        int hardwareVersion = productInfo.getHardwareVersion();
        int productId = productInfo.getProductId();

        LOG.info("checkFirmwareUsingDeviceInfo", deviceType, "versionNameOrCode=" + "0.0.0",
                "hardwareVersion=" + hardwareVersion);

        if (productId == -1) {
            LOG.warn("checkFirmwareUsingDeviceInfo no product ID match for", deviceType);
            return false;
        }

        String urlDeviceInfo = String.format(Locale.US, "%04X%02X%02X%04X%04X",
                productId, 0, hardwareVersion, 0, 0);

        String jsonUrl = newUrlRequest()
                .putParam("legacy", "0")
                .putParam("device_info", urlDeviceInfo)
                .build();

        return checkVersion(jsonUrl, "0.0.0");
    }

    /**
     * Returns a copy, so callers can iterate without the lock while a download replaces the list.
     * Before any successful download the result is an empty list.
     */
    @NonNull
    public Collection<FirmwareVersion> getVersions() {
        synchronized (cache) {
            if (cache.versions != null) {
                return new ArrayList<>(cache.versions);
            }
        }
        return new ArrayList<>();
    }

    @Nullable
    public FirmwareVersion findVersion(@NonNull String versionName) {
        Collection<FirmwareVersion> versions = getVersions();
        for (FirmwareVersion version : versions) {
            if (version.matches(versionName)) {
                return version;
            }
        }

        return null;
    }

    /**
     * The first matching entry in list order wins; parseList sorts the list by version name.
     * Before a download, or when no entry qualifies, the result is null.
     */
    @Nullable
    public FirmwareVersion findCurrentVersion() {
        Collection<FirmwareVersion> versions = getVersions();
        for (FirmwareVersion version : versions) {
            if (deviceType == DeviceType.WAHOO_RFLKT) {
                // RFLKT models are pinned to a fixed firmware version
                if (version.getVersionName().equals("1.2.18")) {
                    return version;
                }

            } else if (deviceType == DeviceType.WAHOO_RFLKT_PLUS) {
                if (version.getVersionName().equals("1.2.20")) {
                    return version;
                }
            } else {
                if (version.isCurrent()) {
                    return version;
                }
            }
        }

        return null;
    }

    @Nullable
    public String getCurrentVersionName() {
        FirmwareVersion v = findCurrentVersion();
        if (v != null) {
            return v.getVersionName();
        }

        return null;
    }

    /**
     * A beta entry matching the device's version suppresses any upgrade. Otherwise the current
     * entry decides. Example: the current entry is "1.2.3" and the device reports "1.2.0", so the
     * result is "1.2.3". A report of "1.2.3", or of that entry's simple code, returns null. With
     * no current entry the result is also null.
     */
    @Nullable
    public String getUpgradeVersion(@NonNull String firmwareVersion) {
        Collection<FirmwareVersion> versions = getVersions();

        for (FirmwareVersion version : versions) {
            if (version.isBeta() && version.matches(firmwareVersion)) {
                LOG.verbose("isFirmwareUpgradeRequired current version is BETA, no need to upgrade",
                        firmwareVersion);
                return null;
            }
        }

        FirmwareVersion currentVersion = findCurrentVersion();
        if (currentVersion != null) {
            if (currentVersion.matches(firmwareVersion)) {
                return null;
            } else {
                return currentVersion.getVersionName();
            }
        }

        return null;
    }

    private static class FirmwareCache {
        @Nullable
        StringDownloader download;

        @Nullable
        Collection<FirmwareVersion> versions;
    }
}
