/*
 * Holds one user's heart-rate zone settings as a JSON object that is fetched from and saved to the
 * cloud heart-rate-zones endpoint, and exposes them through the CloudSettings key interface. fetch
 * sends a GET and parses the payload in the background callback. It then passes the resulting
 * instance to the foreground callback through a field of the anonymous handler. The typed getters
 * and setters read and write named keys in the wrapped JSON, so save only has to post that JSON.
 * CONFIG_TYPES and the switch cases in getValue and setValue cover the same six keys; zone 5 and
 * the participant id are reachable only through their typed accessors.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONObject;

import app.config2.ProfileSettingKey;
import app.http.NetRequest;
import app.http.NetResult;
import app.json.JsonHelper;
import app.log.PrefixLogger;

public class CloudHeartRateZones extends CloudJsonObject implements CloudSettings {

    @NonNull
    private static final String TYPE_NAME = "CloudHeartRateZones";

    /**
     * Keys this object answers for through CloudSettings. supports() checks membership here. A key
     * added here without a matching case in getValue and setValue would be logged and return null
     * or false.
     */
    @NonNull
    public static final Collection<ProfileSettingKey> CONFIG_TYPES = Arrays.asList(
            ProfileSettingKey.HR_ZONE_1_CEIL,
            ProfileSettingKey.HR_ZONE_2_CEIL,
            ProfileSettingKey.HR_ZONE_3_CEIL,
            ProfileSettingKey.HR_ZONE_4_CEIL,
            ProfileSettingKey.HR_MAX,
            ProfileSettingKey.HR_RESTING
    );

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TYPE_NAME);

    /**
     * Builds an instance around the payload after passing each of the seven numeric keys,
     * including zone_5, which CONFIG_TYPES does not list, to ensureNumber with 0 as the default.
     */
    @NonNull
    private static CloudHeartRateZones fromJson(@NonNull CloudId cloudId,
                                                @NonNull JSONObject json) {
        ensureNumber(json, "zone_1", 0);
        ensureNumber(json, "zone_2", 0);
        ensureNumber(json, "zone_3", 0);
        ensureNumber(json, "zone_4", 0);
        ensureNumber(json, "zone_5", 0);
        ensureNumber(json, "maximum", 0);
        ensureNumber(json, "resting", 0);

        return new CloudHeartRateZones(cloudId, json);
    }

    /**
     * The URL is built from the id's server id and environment type, and the request carries the
     * id's token. Results arrive in two phases, background first and then foreground.
     */
    public static void fetch(@NonNull final CloudId cloudId, @NonNull final CloudObjectListener<CloudHeartRateZones> listener) {
        CloudUrl cloudUrl = Endpoints.heartRateZones(cloudId.getId(), cloudId.getType());

        // 3 = GET
        NetRequest cloudRequest = new CloudRequest(cloudUrl, 3, cloudId.getToken(), TYPE_NAME);

        LOG.verbose(">> CloudRequest GET in fetch");

        cloudRequest.execute(new NetResult.ResultHandler() {
            // Set in onResultBackground and read in onResult, so it carries the parsed object from
            // the background phase to the foreground one. It stays null when the request failed or
            // returned no JSON object.
            private CloudHeartRateZones mCloudObject;

            @Override
            public void onResult(@NonNull NetResult mNetResult) {
                // This flag only picks the log level. The listener is called with whatever
                // mCloudObject holds, which may be null.
                boolean success = mNetResult.isSuccessful() && mNetResult.getPayloadObject() != null;
                LOG.verboseOrError(success, "<< CloudRequest GET onComplete in fetch", mNetResult);
                listener.onSuccess(mNetResult, mCloudObject);
            }

            @Override
            public void onResultBackground(@NonNull NetResult mNetResult) {
                JSONObject json = mNetResult.getPayloadObject();

                boolean success = mNetResult.isSuccessful() && json != null;
                LOG.verboseOrError(success, "<< CloudRequest GET onPreComplete in fetch", mNetResult);

                // The payload is parsed only when the request succeeded and carried a JSON object;
                // otherwise the listener receives a null object.
                if (success) {
                    mCloudObject = fromJson(cloudId, json);
                    listener.onError(mNetResult, mCloudObject);
                } else {
                    listener.onError(mNetResult, null);
                }
            }
        });
    }

    private CloudHeartRateZones(@NonNull CloudId cloudId,
                                @NonNull JSONObject json) {
        super(cloudId, json);
    }

    private boolean setZone4(int zone4) {
        return JsonHelper.putValue(getJson(), "zone_4", zone4);
    }

    @Override // CloudSettings
    public boolean supports(@NonNull ProfileSettingKey key) {
        return CONFIG_TYPES.contains(key);
    }

    /**
     * Returns null in two cases: the key is not one of the six handled here (after a warning is
     * logged), or the typed getter finds no integer under that key.
     */
    @Nullable
    @Override // CloudSettings
    public Object getValue(@NonNull ProfileSettingKey key) {
        switch (key) {
            case HR_ZONE_1_CEIL:
                return getZone1();
            case HR_ZONE_2_CEIL:
                return getZone2();
            case HR_ZONE_3_CEIL:
                return getZone3();
            case HR_ZONE_4_CEIL:
                return getZone4();

            case HR_MAX:
                return getMaximum();

            case HR_RESTING:
                return getResting();

            default:
                LOG.warn("getCfgValue unexpected", key);
                return null;
        }
    }

    /**
     * Every value is cast to Integer, so passing any other boxed type, such as a Long or Double,
     * throws ClassCastException. Keys outside CONFIG_TYPES are logged and return false without
     * touching the JSON. Otherwise the result is whatever JsonHelper.putValue reports.
     */
    @Override // CloudSettings
    public boolean setValue(@NonNull ProfileSettingKey key, @NonNull Object value) {
        switch (key) {
            case HR_ZONE_1_CEIL:
                return setZone1((Integer) value);
            case HR_ZONE_2_CEIL:
                return setZone2((Integer) value);
            case HR_ZONE_3_CEIL:
                return setZone3((Integer) value);
            case HR_ZONE_4_CEIL:
                return setZone4((Integer) value);

            case HR_MAX:
                return setMaximum((Integer) value);
            case HR_RESTING:
                return setResting((Integer) value);

            default:
                LOG.warn("setCfgValue unexpected", key, value);
                return false;
        }
    }

    /**
     * Posts the whole current JSON, including values changed through the setters since fetch, to
     * the same endpoint that fetch reads. The owner's id and owner type pick the URL, and the
     * outcome goes straight to the caller's handler.
     */
    @Override // CloudSettings
    public void save(@NonNull NetResult.ResultHandler listener) {
        LOG.verbose("save");
        CloudId cloudId = getOwner();
        CloudUrl cloudUrl = Endpoints.heartRateZones(cloudId.getId(), getOwnerType());
        CloudRequest cloudRequest = new CloudRequest(cloudUrl, 1, cloudId.getToken(), TYPE_NAME);
        cloudRequest.setParams(getJson());
        cloudRequest.execute(listener);
    }

    @Nullable
    public Integer getMaximum() {
        return optInteger("maximum");
    }

    /**
     * Read-only: neither a setter nor a CloudSettings key writes participant_id.
     */
    @Nullable
    public Integer getParticipantId() {
        return optInteger("participant_id");
    }

    @Nullable
    public Integer getResting() {
        return optInteger("resting");
    }

    @Nullable
    public Integer getZone1() {
        return optInteger("zone_1");
    }

    @Nullable
    public Integer getZone2() {
        return optInteger("zone_2");
    }

    @Nullable
    public Integer getZone3() {
        return optInteger("zone_3");
    }

    @Nullable
    public Integer getZone4() {
        return optInteger("zone_4");
    }

    @Nullable
    public Integer getZone5() {
        return optInteger("zone_5");
    }

    public boolean setMaximum(int maximum) {
        return JsonHelper.putValue(getJson(), "maximum", maximum);
    }

    public boolean setResting(int resting) {
        return JsonHelper.putValue(getJson(), "resting", resting);
    }

    public boolean setZone1(int zone1) {
        return JsonHelper.putValue(getJson(), "zone_1", zone1);
    }

    public boolean setZone2(int zone2) {
        return JsonHelper.putValue(getJson(), "zone_2", zone2);
    }

    public boolean setZone3(int zone3) {
        return JsonHelper.putValue(getJson(), "zone_3", zone3);
    }

    public boolean setZone5(int zone5) {
        return JsonHelper.putValue(getJson(), "zone_5", zone5);
    }

    /**
     * Prints no zone values.
     */
    @NonNull
    @Override
    public String toString() {
        return "CloudHeartRateZones []";
    }
}
