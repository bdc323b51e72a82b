/*
 * Holds a user's power zone ceilings, FTP and zone count as fields of a JSON object, and maps the
 * generic ProfileSettingKey interface onto them. fetch builds the power zones URL from a CloudId
 * and runs the request. Its background step turns a JSON payload into an instance through
 * fromJson, which fills missing zone and ftp numbers with 0, and keeps the result in the handler
 * for the foreground step. getValue and setValue route each key to a typed getter or setter that
 * reads or writes the wrapped JSON directly, and save sends the whole JSON back to the same
 * endpoint, built from the owner.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.ProfileSettingKey;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonHelper;
import app.log.PrefixLogger;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Power zone settings held in the object's JSON: ceilings zone_1 to zone_7, plus ftp and
 * zone_count.
 */
public class CloudPowerZoneSettings extends CloudJsonObject implements CloudSettings {

    /**
     * Used both as the PrefixLogger tag and as the tag passed to every CloudRequest this class
     * builds.
     */
    @NonNull
    private static final String logTag = "CloudPowerZones";

    /**
     * Drives supports; a key added here also needs a case in getValue and setValue,
     * otherwise those warn and return null or false.
     */
    @NonNull
    public static final Collection<ProfileSettingKey> SUPPORTED_KEYS = Arrays.asList(
            ProfileSettingKey.PWR_ZONE_1_CEIL,
            ProfileSettingKey.PWR_ZONE_2_CEIL,
            ProfileSettingKey.PWR_ZONE_3_CEIL,
            ProfileSettingKey.PWR_ZONE_4_CEIL,
            ProfileSettingKey.PWR_ZONE_5_CEIL,
            ProfileSettingKey.PWR_ZONE_6_CEIL,
            ProfileSettingKey.PWR_ZONE_7_CEIL,
            ProfileSettingKey.PWR_ZONE_COUNT,
            ProfileSettingKey.POWER_FTP);

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(logTag);

    /**
     * Private, so outside this class instances come only from fetch, through fromJson.
     */
    private CloudPowerZoneSettings(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        super(cloudId, json);
    }

    /**
     * Writes the 0 defaults into the given JSONObject before wrapping it; for example, a payload
     * holding only zone_1 of 150 keeps 150 and gains zone_2 to zone_7 and ftp as 0.
     */
    @Nullable
    private static CloudPowerZoneSettings fromJson(@NonNull CloudId cloudId, @NonNull JSONObject json) {
        // zone_count and user_id are not in this list, so their getters can still return null
        // after parsing.
        ensureNumber(json, "zone_1", 0);
        ensureNumber(json, "zone_2", 0);
        ensureNumber(json, "zone_3", 0);
        ensureNumber(json, "zone_4", 0);
        ensureNumber(json, "zone_5", 0);
        ensureNumber(json, "zone_6", 0);
        ensureNumber(json, "zone_7", 0);
        ensureNumber(json, "ftp", 0);

        CloudPowerZoneSettings powerZones = new CloudPowerZoneSettings(cloudId, json);

        return powerZones;
    }

    public static void fetch(@NonNull final CloudId cloudId, @NonNull final CloudObjectListener<CloudPowerZoneSettings> listener) {
        // fetch and save both build the URL from the same CloudId's id and type, so they address
        // the same power zones endpoint.
        CloudUrl url = Endpoints.powerZones(cloudId.getId(), cloudId.getType());
        NetRequest request = new CloudRequest(url, 3, cloudId.getToken(), logTag);

        LOG.verbose(">> CloudRequest GET in fetch");

        request.execute(new NetResult.ResultHandler() {
            // Set in onPreComplete and read in onComplete; stays null when the request fails or
            // has no JSON object.
            CloudPowerZoneSettings parsed;

            @Override
            public void onResultBackground(@NonNull NetResult result) {
                // Success needs both a successful result and a JSON object payload.
                @Nullable JSONObject payloadObject = result.getPayloadObject();
                boolean success = result.isSuccessful() && payloadObject != null;

                LOG.verboseOrError(success, "<< CloudRequest GET onPreComplete in fetch", result);

                if (success) {
                    parsed = fromJson(cloudId, payloadObject);
                    listener.onError(result, parsed);
                } else {
                    listener.onError(result, null);
                }
            }

            @Override
            public void onResult(@NonNull NetResult result) {
                // The success test is repeated here only for the log line; parsed was already set,
                // or left null, by onResultBackground.
                boolean success = result.isSuccessful() && result.getPayloadObject() != null;
                LOG.verboseOrError(success, "<< CloudRequest GET onComplete in fetch", result);
                listener.onSuccess(result, parsed);
            }
        });
    }

    @Override
    public boolean supports(@NonNull ProfileSettingKey key) {
        // Membership is checked against the fixed list of nine keys; user_id has no key, so it is
        // reachable only through getUserId.
        return SUPPORTED_KEYS.contains(key);
    }

    @Nullable
    @Override
    public Object getValue(@NonNull ProfileSettingKey key) {
        // A supported key can still yield null here, because a getter returns null for an absent
        // field and getZoneCount also does so for a count outside 6 to 8; a null key throws
        // NullPointerException at the switch.
        switch (key) {
            case PWR_ZONE_COUNT:
                return getZoneCount();
            case PWR_ZONE_1_CEIL:
                return getZone1();
            case PWR_ZONE_2_CEIL:
                return getZone2();
            case PWR_ZONE_3_CEIL:
                return getZone3();
            case PWR_ZONE_4_CEIL:
                return getZone4();
            case PWR_ZONE_5_CEIL:
                return getZone5();
            case PWR_ZONE_6_CEIL:
                return getZone6();
            case PWR_ZONE_7_CEIL:
                return getZone7();
            case POWER_FTP:
                return getFtp();
        }
        LOG.warn("getCfgValue unexpected", key);
        return null;
    }

    @Override
    public boolean setValue(@NonNull ProfileSettingKey key, @NonNull Object value) {
        // Each branch returns the result of JsonHelper.putValue; a null value would throw
        // NullPointerException when the Integer is unboxed.
        switch (key) {
            case PWR_ZONE_COUNT:
                // Every value here must be an Integer; any other type throws ClassCastException.
                return setZoneCount((Integer) value);
            case PWR_ZONE_1_CEIL:
                return setZone1((Integer) value);
            case PWR_ZONE_2_CEIL:
                return setZone2((Integer) value);
            case PWR_ZONE_3_CEIL:
                return setZone3((Integer) value);
            case PWR_ZONE_4_CEIL:
                return setZone4((Integer) value);
            case PWR_ZONE_5_CEIL:
                return setZone5((Integer) value);
            case PWR_ZONE_6_CEIL:
                return setZone6((Integer) value);
            case PWR_ZONE_7_CEIL:
                return setZone7((Integer) value);
            case POWER_FTP:
                return setFtp((Integer) value);
        }
        // Reached for keys the switch does not list; nothing is written to the JSON.
        LOG.warn("setCfgValue unexpected", key, value);
        return false;
    }

    @Override
    public void save(@NonNull NetResult.ResultHandler handler) {
        LOG.verbose("save");

        CloudId cloudId = getOwner();
        // Built from the owner, and the whole JSON object is sent as parameters, not only the
        // changed fields.
        CloudUrl url = Endpoints.powerZones(cloudId.getId(), getOwnerType());
        CloudRequest request = new CloudRequest(url, 1, cloudId.getToken(), logTag);

        request.setParams(getJson());
        // The handler gets the raw result, and this object is not updated from the response.
        request.execute(handler);
    }

    /**
     * The setters do no range checks and write the int straight into the JSON this object holds.
     */
    public boolean setFtp(int value) {
        return JsonHelper.putValue(getJson(), "ftp", value);
    }

    public boolean setZone1(int value) {
        return JsonHelper.putValue(getJson(), "zone_1", value);
    }

    public boolean setZone2(int value) {
        return JsonHelper.putValue(getJson(), "zone_2", value);
    }

    public boolean setZone3(int value) {
        return JsonHelper.putValue(getJson(), "zone_3", value);
    }

    public boolean setZone4(int value) {
        return JsonHelper.putValue(getJson(), "zone_4", value);
    }

    public boolean setZone5(int value) {
        return JsonHelper.putValue(getJson(), "zone_5", value);
    }

    public boolean setZone6(int value) {
        return JsonHelper.putValue(getJson(), "zone_6", value);
    }

    public boolean setZone7(int value) {
        return JsonHelper.putValue(getJson(), "zone_7", value);
    }

    /**
     * Any int is stored, so setZoneCount(5) succeeds, but a later getZoneCount logs an error and
     * returns null.
     */
    public boolean setZoneCount(int value) {
        return JsonHelper.putValue(getJson(), "zone_count", value);
    }

    @Nullable
    public Integer getFtp() {
        return getInteger("ftp");
    }

    @Nullable
    public Integer getUserId() {
        return getInteger("user_id");
    }

    /**
     * When this object was created through fromJson, each zone key holds a number, with the 0
     * default wherever the payload had none.
     */
    @Nullable
    public Integer getZone1() {
        return getInteger("zone_1");
    }

    @Nullable
    public Integer getZone2() {
        return getInteger("zone_2");
    }

    @Nullable
    public Integer getZone3() {
        return getInteger("zone_3");
    }

    @Nullable
    public Integer getZone4() {
        return getInteger("zone_4");
    }

    @Nullable
    public Integer getZone5() {
        return getInteger("zone_5");
    }

    @Nullable
    public Integer getZone6() {
        return getInteger("zone_6");
    }

    @Nullable
    public Integer getZone7() {
        return getInteger("zone_7");
    }

    @Nullable
    public Integer getZoneCount() {
        Integer zoneCount = getInteger("zone_count");
        if (zoneCount == null) {
            return null;
        }
        // The value is unboxed once for the three comparisons; the original boxed value is what
        // gets returned.
        int zoneCountInt = zoneCount;
        // Only 6, 7 or 8 are accepted, e.g. a stored 5 logs an error and returns null.
        if (zoneCountInt != 6 && zoneCountInt != 7 && zoneCountInt != 8) {
            LOG.error("getZoneCount invalid zone", zoneCount, "we only accept 6,7,8");
            return null;
        }
        return zoneCount;
    }

    @NonNull
    @Override
    public String toString() {
        // No field values are printed, so log lines showing this object reveal none of the zones
        // or the ftp.
        return "CloudPowerZones " + "[]";
    }
}
