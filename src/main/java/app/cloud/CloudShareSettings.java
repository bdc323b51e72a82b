/*
 * Holds a user's live-tracking share settings as cloud JSON and maps them to ProfileSettingKey
 * values. fetch gets the settings for an owner asynchronously and builds an instance from the
 * response payload. getValue and setValue route the four supported keys to typed getters and
 * setters over the JSON fields, and save sends the whole JSON back to the same share settings URL.
 * Two values are stored in another shape than they are exposed: the email set is one
 * comma-separated string, and show-on-map is kept inverted as an opt-out flag.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import app.config2.ProfileSettingKey;
import app.http.NetRequest;
import app.http.NetResult;
import app.log.PrefixLogger;

public class CloudShareSettings extends CloudJsonObject implements CloudSettings {

    @NonNull
    private final static String TAG = "CloudShareSettings";
    @NonNull
    private final static PrefixLogger LOG = new PrefixLogger(TAG);
    /**
     * supports checks against this list, so a key added here also needs a case in both switches
     * below; Arrays.asList gives a fixed-size list that can't grow or shrink.
     */
    @NonNull
    public static final Collection<ProfileSettingKey> SUPPORTED_SETTINGS = Arrays.asList(
            ProfileSettingKey.AUTO_POST_LT_URL_TO_EMAILS,
            ProfileSettingKey.AUTO_POST_LT_URL_TO_FACEBOOK,
            ProfileSettingKey.AUTO_POST_LT_URL_TO_TWITTER,
            ProfileSettingKey.LIVE_TRACK_SHOW_ON_MAP
    );

    private CloudShareSettings(@NonNull CloudId owner, @NonNull JSONObject json) {
        super(owner, json);
    }

    private static CloudShareSettings fromJson(@NonNull CloudId ownerId, @NonNull JSONObject json) {
        return new CloudShareSettings(ownerId, json);
    }

    public static void fetch(
            @NonNull CloudId owner,
            @NonNull final CloudObjectListener<CloudShareSettings> listener
    ) {
        // The owner's id fills the user id in the path and its type picks the environment.
        CloudUrl url = Endpoints.shareSettings(owner.getId(), owner.getType());
        NetRequest request = new CloudRequest(url, 3, owner.getToken(), TAG);

        LOG.verbose(">> CloudRequest GET in fetch");
        request.execute(new NetResult.ResultHandler() {
            // Assigned in onResultBackground only when the response was successful with a JSON
            // object payload, and passed on in onResult, so it is null otherwise.
            CloudShareSettings cloudShareSettings;

            @Override
            public void onResult(@NonNull NetResult result) {
                boolean ok = result.isSuccessful() && (result.getPayloadObject() != null);
                LOG.verboseOrError(ok, "<< CloudRequest GET onComplete in fetch", result);

                listener.onSuccess(result, cloudShareSettings);
            }

            @Override
            public void onResultBackground(@NonNull NetResult result) {
                JSONObject json = result.getPayloadObject();

                boolean ok = result.isSuccessful() && (json != null);
                LOG.verboseOrError(ok, "<< CloudRequest GET onPreComplete in fetch", result);

                if (ok) {
                    // A fresh instance with the same owner is built from the payload; no existing
                    // settings object is updated.
                    cloudShareSettings = fromJson(owner, json);

                    listener.onError(result, cloudShareSettings);
                } else {
                    listener.onError(result, null);
                }
            }
        });
    }

    @Override
    public boolean supports(@NonNull ProfileSettingKey key) {
        return SUPPORTED_SETTINGS.contains(key);
    }

    @Override
    @Nullable
    public Object getValue(@NonNull ProfileSettingKey key) {
        // Emails come back as a Set<String> and the other three keys as Boolean; any other key is
        // logged and gives null.
        switch (key) {
            case AUTO_POST_LT_URL_TO_EMAILS:
                return getLiveTrackEmails();
            case AUTO_POST_LT_URL_TO_FACEBOOK:
                return isAutoPostFacebook();
            case AUTO_POST_LT_URL_TO_TWITTER:
                return isAutoPostTwitter();
            case LIVE_TRACK_SHOW_ON_MAP:
                return isShowOnMap();
            default:
                PrefixLogger.logStatic(key);
                return null;
        }
    }

    /**
     * The casts rely on the caller passing a Set<String> for the email key and a Boolean for the
     * others; any other type throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean setValue(@NonNull ProfileSettingKey key, @NonNull Object value) {
        switch (key) {
            case AUTO_POST_LT_URL_TO_EMAILS:
                return setLiveTrackEmails((Set<String>) value);
            case AUTO_POST_LT_URL_TO_FACEBOOK:
                return setAutoPostFacebook((Boolean) value);
            case AUTO_POST_LT_URL_TO_TWITTER:
                return setAutoPostTwitter((Boolean) value);
            case LIVE_TRACK_SHOW_ON_MAP:
                return setShowOnMap((Boolean) value);
            default:
                PrefixLogger.logStatic(key);
                return false;
        }
    }

    @Override
    public void save(@NonNull NetResult.ResultHandler handler) {
        LOG.verbose("save");
        CloudId owner = getOwner();
        // The environment comes from getOwnerType() here, and the JSON is the request body itself
        // with no wrapping key.
        CloudUrl url = Endpoints.shareSettings(owner.getId(), getOwnerType());
        CloudRequest request = new CloudRequest(url, 1, owner.getToken(), TAG);

        request.setParams(getJson());
        request.execute(handler);
    }

    @NonNull
    public Set<String> getLiveTrackEmails() {
        // An absent key reads as "" and yields an empty set; e.g. " a , ,b" splits into " a ", " "
        // and "b", which trim to a, an empty string that is skipped, and b.
        String[] split = getStringOr("livetrack_email", "").split(",");
        Set<String> set = new HashSet<>();
        for (String s : split) {
            String trimmed = s.trim();
            if (!trimmed.isEmpty()) {
                set.add(trimmed);
            }
        }
        return set;
    }

    public boolean isAutoPostFacebook() {
        return getBoolean("livetrack_facebook", false);
    }

    public boolean isAutoPostTwitter() {
        return getBoolean("livetrack_twitter", false);
    }

    public boolean isShowOnMap() {
        // Stored inverted: livetrack_opt_out true means hidden, so a missing key reads as shown.
        return !getBoolean("livetrack_opt_out", false);
    }

    public boolean setLiveTrackEmails(@NonNull Set<String> emails) {
        String emailString = "";
        for (String s : emails) {
            // Each entry gets a trailing comma and the last one is stripped, e.g. {a, b} becomes
            // "a,b" in the set's iteration order; an empty set stores "".
            emailString += s + ",";
        }
        emailString = emailString.replaceAll(",$", "");
        return put("livetrack_email", emailString);
    }

    public boolean setAutoPostFacebook(boolean autoPostFacebook) {
        return put("livetrack_facebook", autoPostFacebook);
    }

    public boolean setAutoPostTwitter(boolean autoPostTwitter) {
        return put("livetrack_twitter", autoPostTwitter);
    }

    public boolean setShowOnMap(boolean showOnMap) {
        // Negated to match the opt-out field that isShowOnMap reads back.
        return put("livetrack_opt_out", !showOnMap);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints no field values.
        return "CloudShareSettings []";
    }
}
