/*
 * Holds one cloud user's profile JSON together with the id and token that own it, and maps profile
 * setting keys onto fields of that JSON. create builds an instance from a server payload and
 * rejects it when the id or token is missing; fetch loads the record and save2 uploads it, and
 * both build a fresh CloudUser from the reply. The getters read the held JSON and convert units
 * where a key needs them (meters to centimeters, kilograms to hectograms, "birth" text to a
 * TimeInstant), and the setters convert back and write into the same JSON, so save2 uploads
 * whatever they changed. save adapts save2 to the CloudSettings handler interface.
 */
package app.cloud;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.config2.ProfileSettingKey;
import app.http.NetRequest;
import app.http.NetResult;
import app.bitmap.BitmapHelper;
import app.json.JsonHelper;
import app.json.JsonObjectWrapper;
import app.log.Log2;
import app.env.ThreadChecker;
import app.units.Distance;
import app.units.TimeInstant;
import app.units.Weight;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CloudUser
    extends CloudJsonObject
    implements CloudSettings
{
    @NonNull
    private static final String TAG = "CloudUser";

    @NonNull
    public static final Collection<ProfileSettingKey> SUPPORTED_FIELDS = Arrays.asList(
        ProfileSettingKey.EMAIL,
        ProfileSettingKey.FIRST_NAME,
        ProfileSettingKey.LAST_NAME,
        ProfileSettingKey.DOB,
        ProfileSettingKey.METRIC_ELEVATION,
        ProfileSettingKey.METRIC_SPEED_DISTANCE,
        ProfileSettingKey.METRIC_TEMPERATURE,
        ProfileSettingKey.METRIC_WEIGHT,
        ProfileSettingKey.WEIGHT_HG,
        ProfileSettingKey.HEIGHT_CM,
        ProfileSettingKey.GENDER,
        ProfileSettingKey.AVATAR_PATH,
        ProfileSettingKey.LOCALE,
        ProfileSettingKey.TODAYS_PLAN_WORLD_TOUR
    );

    /**
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, so getDob and setDob lock
     * on this shared instance; Locale.US keeps the digits ASCII, and parsing and formatting use
     * the device's default time zone.
     */
    @NonNull
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);


    // Lifecycle -----------------------------------------------------------------------------------

    private CloudUser(
        @NonNull CloudId id,
        @NonNull JSONObject json
    )
    {
        super(id, json);
    }

    @Nullable
    public static CloudUser create(
        @NonNull JSONObject json,
        int type
    )
    {
        // Integer.MIN_VALUE marks an absent "id", so a payload without one yields null rather than
        // a user with an invented id; a real id equal to that value is rejected as well.
        int userId = json.optInt("id", Integer.MIN_VALUE);
        if (userId == Integer.MIN_VALUE) {
            Log2.error(TAG, "create invalid userId");
            return null;
        }
        String token = JsonHelper.optString(json, "token");
        // fetch and save2 insert the request's token into the reply before calling create so that
        // this check can pass.
        if (token == null || token.isEmpty()) {
            Log2.error(TAG, "create invalid accessToken");
            return null;
        }
        CloudId id = new CloudId(userId, token, type);
        return new CloudUser(id, json);
    }

    /**
     * Both methods are empty so callers override only what they need; fetch uses onFailure for the
     * background step and onSuccess for the final result.
     */
    public static class Listener
    {
        public void onSuccess(
            @NonNull NetResult response,
            @Nullable CloudUser user
        ) {}

        public void onFailure(
            @NonNull NetResult response,
            @Nullable CloudUser user
        ) {}
    }

    public static void fetch(
        @NonNull CloudId id,
        @NonNull final Listener listener
    )
    {
        final int userId = id.getServerId();
        final int type = id.getType();
        CloudUrl url = Endpoints.user(userId, type);
        final String token = id.getToken();
        NetRequest request = new CloudRequest(url, 3, token, TAG);
        Log2.info(TAG, ">> CloudRequest executeAsync in fetch");
        request.executeAsync(new NetResult.ResultHandler()
        {
            // Filled by onResultBackground and read by onResult; it stays null when the request
            // failed, the payload was not an object, or create rejected it, and onSuccess then
            // gets null.
            @Nullable
            CloudUser user;

            @Override public void onResultBackground(@NonNull NetResult result)
            {
                JSONObject json = result.getPayloadObject();
                if (!result.isSuccessful() || json == null) {
                    listener.onFailure(result, null);
                    return;
                }
                // include the request token in the returned json
                JsonHelper.putValue(json, "token", token);
                // create returns null when "id" is missing, so even a successful reply can reach
                // the listener with no user.
                this.user = CloudUser.create(json, type);

                // onFailure here carries the background-thread result, holding the new user on
                // success and not only on errors; the final result arrives later through onSuccess
                // in onResult.
                listener.onFailure(result, user);
            }

            @Override public void onResult(@NonNull NetResult result)
            {
                Log2.infoOrError(
                    TAG,
                    result.isSuccessful(),
                    "<< CloudRequest executeAsync in fetch",
                    result);
                listener.onSuccess(result, user);
            }
        });
    }

    @Nullable
    public static CloudUser current()
    {
        StdCloudUserSyncManager manager = StdCloudUserSyncManager.getInstance();
        // Gives null when no StdCloudUserSyncManager instance exists; otherwise whatever user that
        // manager holds.
        return (manager != null) ? manager.getCloudUser() : null;
    }

    /**
     * The expiry of the user's licence, null if the cloud gives none.
     */
    @Nullable
    public TimeInstant getExpiresOn()
    {
        return getDate3("expires_on");
    }

    @Nullable
    public String getAvatarPath()
    {
        return JsonHelper.getString(getJson(), "avatar:url");
    }

    @Nullable
    public TimeInstant getDob()
    {
        String dobStr = getDobString();
        // A missing "birth" gives null; a value such as "1990-04-12" parses to local midnight of
        // that date, and text the format cannot parse is logged and gives null instead of
        // throwing.
        if (dobStr == null) { return null; }
        synchronized (DATE_FORMAT) {
            try {
                Date dobDate = DATE_FORMAT.parse(dobStr);
                return (dobDate != null) ? TimeInstant.fromDate(dobDate) : null;
            } catch (ParseException e) {
                Log2.errorDetails(TAG, "getUserDob ParseException", e);
                e.printStackTrace();
                return null;
            }
        }
    }

    @Nullable
    public String getDobString()
    {
        return JsonHelper.optString(getJson(), "birth");
    }

    @Nullable
    public String getEmail()
    {
        return getString("email");
    }

    @Nullable
    public String getFirstName()
    {
        return getString("first");
    }

    @Nullable
    public Integer getGender()
    {
        Number value = getInteger("gender");
        // getInteger yields a Number or null; it is unboxed to an Integer because setValue unboxes
        // an Integer for GENDER.
        return (value != null) ? value.intValue() : null;
    }

    @Nullable
    public Integer getHeightCm()
    {
        Double meters = getHeight();
        // height is stored in meters; converting and rounding gives whole centimeters, with
        // Math.round sending halves up, so 175.5 cm becomes 176.
        return (meters == null) ? null : (int) Math.round(Distance.metersToCentimeters(meters));
    }

    @Nullable
    public Double getHeight()
    {
        return getDouble("height");
    }

    @Nullable
    public String getLastName()
    {
        return JsonHelper.optString(getJson(), "last");
    }

    @Nullable
    public String getLivetrackToken()
    {
        return getString("livetrack_token");
    }

    @Nullable
    public Boolean getMetricElevation()
    {
        // A Boolean rather than a boolean, so null (no value read) stays distinct from false; the
        // other three metric getters work the same way.
        return JsonHelper.optBoolean(getJson(), "metric_elevation");
    }

    @Nullable
    public Boolean getMetricSpeedDistance()
    {
        return JsonHelper.optBoolean(getJson(), "metric_speed_distance");
    }

    @Nullable
    public Boolean getMetricTemperature()
    {
        return JsonHelper.optBoolean(getJson(), "metric_temperature");
    }

    @Nullable
    public Boolean getMetricWeight()
    {
        return JsonHelper.optBoolean(getJson(), "metric_weight");
    }

    @NonNull
    public String toString()
    {
        return "CloudUser [" + getOwner() + "]";
    }

    @Nullable
    public Integer getWeightHg()
    {
        Double kg = getWeight();
        // weight is stored in kilograms and reported in whole hectograms; a converted 723.5 hg
        // rounds to 724.
        return (kg == null) ? null : (int) Math.round(Weight.kilogramsToHectograms(kg));
    }

    @Nullable
    public Double getWeight()
    {
        return getDouble("weight");
    }


    // Save ----------------------------------------------------------------------------------------

    public void save2(
        @Nullable final CloudObjectListener<CloudUser> listener
    )
    {
        final int userId = getOwner().getServerId();
        final int type = getOwner().getType();
        CloudUrl url = Endpoints.user(userId, type);
        CloudRequest request = new CloudRequest(url, 0, getOwnerId(), TAG);
        JSONObject preparedJson = JsonHelper.copyObject(getJson());
        // If copyObject yields null, the listener, when given, gets NetResult.INVALID_JSON with a
        // null user, and no request is sent.
        if (preparedJson == null) {
            Log2.error(TAG, "save JsonHelper.copy FAILED");
            if (listener != null) {
                listener.onSuccess(NetResult.INVALID_JSON, null);
            }
            return;
        }

        // Remove fields that should not be updated
        JsonHelper.removeValue(preparedJson, "id");
        JsonHelper.removeValue(preparedJson, "display_name");
        JsonHelper.removeValue(preparedJson, "email");
        JsonHelper.removeValue(preparedJson, "mobile");
        JsonHelper.removeValue(preparedJson, "token");
        JsonHelper.removeValue(preparedJson, "public_token");
        JsonHelper.removeValue(preparedJson, "created_at");
        JsonHelper.removeValue(preparedJson, "updated_at");
        JsonHelper.removeValue(preparedJson, "facebook_uid");
        JsonHelper.removeValue(preparedJson, "facebook_token");
        JsonHelper.removeValue(preparedJson, "facebook_expires_at");
        JsonHelper.removeValue(preparedJson, "power_display");
        JsonHelper.removeValue(preparedJson, "power_zone");
        JsonHelper.removeValue(preparedJson, "heart_rate_zone");
        JsonHelper.removeValue(preparedJson, "terms_accepted");
        JsonHelper.removeValue(preparedJson, "mailing_list");
        JsonHelper.removeValue(preparedJson, "team_sky");

        // an avatar object is not sent back; an avatar string (set locally) is kept
        Object avatarObj = JsonHelper.getValue(preparedJson, "avatar");
        // setAvatarPath writes a base64 data-URI string under "avatar", which is the string case
        // this branch keeps.
        if (avatarObj instanceof JSONObject) {
            Log2.info(TAG, "save removing avatar");
            JsonHelper.removeValue(preparedJson, "avatar");
        } else {
            Log2.info(TAG, "save including avatar (must have been set)");
        }

        // The remaining fields are nested under a "user" key in the request body, unlike
        // CloudPowerZones and CloudUserGoal, whose save sends the held JSON as params directly.
        request.putObject("user", preparedJson);

        Log2.info(TAG, ">> CloudRequest executeAsync in save");
        request.executeAsync(new NetResult.ResultHandler()
            {
                // Set in onResultBackground from the reply and handed to onSuccess in onResult;
                // null on failure or when create rejects the reply.
                @Nullable
                CloudUser user;

                @Override public void onResult(@NonNull NetResult result)
                {
                    Log2.infoOrError(
                        TAG,
                        result.isSuccessful(),
                        "<< CloudRequest executeAsync in save",
                        result);
                    if (listener != null) {
                        listener.onSuccess(result, user);
                    }
                }

                @Override public void onResultBackground(@NonNull NetResult result)
                {
                    JSONObject json = result.getPayloadObject();
                    if (!result.isSuccessful() || json == null) {
                        if (listener != null) {
                            listener.onError(result, null);
                        }
                        return;
                    }
                    // include the request token in the returned json
                    JsonHelper.putValue(json, "token", getOwnerId());
                    // The new CloudUser is a separate object; the reply does not update this
                    // instance's JSON.
                    this.user = CloudUser.create(json, type);

                    if (listener != null) {
                        // As in fetch, onError carries the background result together with the
                        // user on success; save() relies on this by forwarding it to
                        // onResultBackground.
                        listener.onError(result, user);
                    }
                }
            }
        );
    }


    // CloudSettings helpers -----------------------------------------------------------------------

    private boolean isTodaysPlanWorldTour()
    {
        // A missing user_advanced_setting object and a missing flag inside it both read as false.
        JsonObjectWrapper userAdvanced = getJsonObjectWrapper("user_advanced_setting");
        if (userAdvanced == null) {
            return false;
        } else {
            return userAdvanced.getBooleanOr("todays_plan_world_tour", false);
        }
    }

    @Nullable
    private Locale getLocale()
    {
        // Language and country come from separate keys; "locale" is written whole ("en-US"), so
        // its language is the part before the first hyphen. Country is ignored when there is no
        // language, and the result is null then.
        String lang = getString("locale");
        // For example, locale "en-GB" with country "GB" gives the Locale en_GB.
        if (lang != null) lang = lang.split("-")[0];
        String country = getString("country");
        if (lang != null && country != null) {
            return new Locale(lang, country);
        } else if (lang != null) {
            return new Locale(lang);
        } else {
            return null;
        }
    }


    // CloudSettings interface ---------------------------------------------------------------------

    @Override public boolean supports(@NonNull ProfileSettingKey key)
    {
        return SUPPORTED_FIELDS.contains(key);
    }

    @Nullable
    @Override public Object getValue(@NonNull ProfileSettingKey key)
    {
        // Each case returns the boxed type setValue expects for that key; TODAYS_PLAN_WORLD_TOUR
        // has no setValue case, so it can only be read, and AVATAR_PATH reads the avatar URL while
        // setValue takes a local image file path.
        switch (key) {
            case EMAIL:
                return getEmail();
            case FIRST_NAME:
                return getFirstName();
            case LAST_NAME:
                return getLastName();
            case DOB:
                return getDob();
            case METRIC_ELEVATION:
                return getMetricElevation();
            case METRIC_SPEED_DISTANCE:
                return getMetricSpeedDistance();
            case METRIC_TEMPERATURE:
                return getMetricTemperature();
            case METRIC_WEIGHT:
                return getMetricWeight();
            case HEIGHT_CM:
                return getHeightCm();
            case WEIGHT_HG:
                return getWeightHg();
            case GENDER:
                return getGender();
            case AVATAR_PATH:
                return getAvatarPath();
            case LOCALE:
                return getLocale();
            case TODAYS_PLAN_WORLD_TOUR:
                return isTodaysPlanWorldTour();
            default:
                // no-op
        }
        return null;
    }

    @WorkerThread
    @Override
    public boolean setValue(@NonNull ProfileSettingKey key, @NonNull Object value)
    {
        // Enforced for every key because AVATAR_PATH decodes and re-encodes an image file.
        ThreadChecker.assertNotOnMainThread();
        switch (key) {
            case EMAIL:
                return setEmail((String) value);
            case FIRST_NAME:
                return setFirstName((String) value);
            case LAST_NAME:
                return setLastName((String) value);
            case DOB:
                return setDob((TimeInstant) value);
            case METRIC_ELEVATION:
                return setMetricElevation((Boolean) value);
            case METRIC_SPEED_DISTANCE:
                return setMetricSpeedDistance((Boolean) value);
            case METRIC_TEMPERATURE:
                return setMetricTemperature((Boolean) value);
            case METRIC_WEIGHT:
                return setMetricWeight((Boolean) value);
            case HEIGHT_CM:
                // HEIGHT_CM, WEIGHT_HG and GENDER unbox an Integer, so passing a Long or another
                // Number throws ClassCastException.
                return setHeight((int) value);
            case WEIGHT_HG:
                return setWeight((int) value);
            case GENDER:
                return setGender((int) value);
            case AVATAR_PATH:
                return setAvatarPath((String) value);
            case LOCALE:
                return setLocale((Locale) value);
            default:
                Log2.errorDetails(TAG, "setCfgValue unexpected", key);
                return false;
        }
    }

    @Override public void save(@NonNull final NetResult.ResultHandler handler)
    {
        // The listener's onError, called from the background step, goes to onResultBackground, and
        // onSuccess goes to onResult, so the handler sees both stages of save2.
        save2(new CloudObjectListener<CloudUser>()
        {
            @Override public void onSuccess(
                @NonNull NetResult response,
                @Nullable CloudUser value
            )
            {
                handler.onResult(response);
            }

            @Override public void onError(
                @NonNull NetResult response,
                @Nullable CloudUser value
            )
            {
                handler.onResultBackground(response);
            }
        });
    }


    // Value Mutators ------------------------------------------------------------------------------

    private boolean setFirstName(@NonNull String firstName)
    {
        return JsonHelper.putValue(getJson(), "first", firstName);
    }

    private boolean setGender(int gender)
    {
        return JsonHelper.putValue(getJson(), "gender", gender);
    }

    private boolean setHeight(int heightCm)
    {
        // The JSON holds height in meters, the unit getHeight reads back, so the centimeter value
        // is converted before it is stored.
        return JsonHelper.putValue(getJson(), "height", Distance.centimetersToMeters(heightCm));
    }

    private boolean setLastName(@NonNull String lastName)
    {
        return JsonHelper.putValue(getJson(), "last", lastName);
    }

    private boolean setLocale(@NonNull Locale locale)
    {
        JSONObject json = getJson();
        // Locale.toString joins language and country with "_", so en_US is stored as "en-US", the
        // form getLocale splits on; using |= rather than || makes sure the country put always
        // runs.
        boolean changed = JsonHelper.putValue(json, "locale", locale.toString().replaceAll("_", "-"));
        changed |= JsonHelper.putValue(json, "country", locale.getCountry());
        return changed;
    }

    private boolean setMetricElevation(boolean metricElevation)
    {
        return JsonHelper.putValue(getJson(), "metric_elevation", metricElevation);
    }

    private boolean setWeight(int weightHg)
    {
        // Stored in kilograms to match getWeight, so the hectogram value is converted first.
        return JsonHelper.putValue(getJson(), "weight", Weight.hectogramsToKilograms(weightHg));
    }


    // Value Mutators ------------------------------------------------------------------------------

    private boolean setDob(@NonNull TimeInstant dob)
    {
        // Locked for the same reason as getDob, since DATE_FORMAT is shared; the date is written
        // as yyyy-MM-dd text.
        synchronized (DATE_FORMAT) {
            String cloudFormattedDate = dob.formatWith(DATE_FORMAT);
            return JsonHelper.putValue(getJson(), "birth", cloudFormattedDate);
        }
    }

    public boolean setMetricSpeedDistance(boolean isMetricSpeedDistance)
    {
        return JsonHelper.putValue(getJson(), "metric_speed_distance", isMetricSpeedDistance);
    }

    public boolean setMetricTemperature(boolean isMetricTemperature)
    {
        return JsonHelper.putValue(getJson(), "metric_temperature", isMetricTemperature);
    }

    public boolean setMetricWeight(boolean isMetricWeight)
    {
        return JsonHelper.putValue(getJson(), "metric_weight", isMetricWeight);
    }

    @WorkerThread
    public boolean setAvatarPath(@NonNull String avatarPath)
    {
        ThreadChecker.assertNotOnMainThread();
        // The file is decoded with a 300 by 300 sampling request; null means the path could not be
        // decoded as an image, and the JSON is left unchanged.
        Bitmap bitmap = BitmapHelper.decodeFileSampled(avatarPath, 300, 300);
        if (bitmap == null) {
            Log2.errorDetails(TAG, "setAvatarPath decodeFile FAILED", avatarPath);
            return false;
        }
        // The empty-string default marks an encoding failure, which the next check catches.
        String base64Str = BitmapHelper.encodeToBase64OrDefault(bitmap, "");
        if (base64Str.isEmpty()) {
            Log2.errorDetails(TAG, "setAvatarPath toBase64Str FAILED", avatarPath);
            return false;
        }
        Log2.infoDetails(TAG, "setAvatarPath", avatarPath);
        // Stored as a data-URI string; save2 keeps string avatars in the upload but strips an
        // avatar object returned by the server.
        return JsonHelper.putValue(getJson(), "avatar", "data:image/jpg;base64," + base64Str);
    }

    private boolean setEmail(@NonNull String email)
    {
        return false;
    }
}
