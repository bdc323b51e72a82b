/*
 * Wraps the display-preferences JSON for one cloud account and lets the time zone be written as a
 * profile setting. fetch requests the record from a URL built from the account's server id and
 * type, wraps the reply in a new instance and reports it through the listener. setValue or
 * setTimeZone edit the held JSON, and save posts the whole JSON back to the same URL with the
 * owner's token.
 */
package app.cloud;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config2.ProfileSettingKey;
import app.http.NetRequest;
import app.http.NetResult;
import app.log.Log2;

import java.util.Arrays;
import java.util.Collection;
import java.util.TimeZone;

import org.json.JSONObject;

public class CloudPowerZones
        extends CloudJsonObject
        implements CloudSettings
{
    @NonNull
    private static final String TAG = "CloudPowerZones";

    /**
     * Only TIME_ZONE is listed, so supports() is true for that key alone, and setValue logs and
     * returns false for any other key.
     */
    @NonNull
    public static final Collection<ProfileSettingKey> SUPPORTED_FIELDS = Arrays.asList(
            ProfileSettingKey.TIME_ZONE
    );

    /**
     * Instances come only from create, which fetch calls once a reply payload arrives.
     */
    private CloudPowerZones(
            @NonNull CloudId id,
            @NonNull JSONObject json)
    {
        super(id, json);
    }

    private static CloudPowerZones create(
            @NonNull CloudId id,
            @NonNull JSONObject json
    )
    {
        return new CloudPowerZones(id, json);
    }

    public static void fetch(
            @NonNull CloudId id,
            @NonNull final CloudObjectListener<CloudPowerZones> listener
    )
    {
        final int userId = id.getServerId();
        final int type = id.getType();
        CloudUrl url = Endpoints.displayPreferences(userId, type);
        final String token = id.getToken();
        NetRequest request = new CloudRequest(url, 3, token, TAG);
        Log2.verbose(TAG, ">> CloudRequest GET in fetch");
        request.executeAsync(new NetResult.ResultHandler()
            {
                // Carries the wrapped payload from onResultBackground to onResult; it stays null
                // when the request failed or returned no JSON object, and onSuccess then receives
                // null.
                CloudPowerZones zones;

                @Override
                public void onResultBackground(@NonNull NetResult result)
                {
                    JSONObject json = result.getPayloadObject();
                    boolean isOk = (result.isSuccessful() && json != null);
                    Log2.verboseOrError(TAG, isOk, "<< CloudRequest GET onPreComplete in fetch", result);
                    // In these cloud classes onError receives the background-step result, with the
                    // new object on success; CloudUser.save shows the same pairing by forwarding
                    // onError to onResultBackground.
                    if (isOk) {
                        zones = create(id, json);
                        listener.onError(result, zones);
                    } else {
                        listener.onError(result, null);
                    }
                }

                @Override
                public void onResult(@NonNull NetResult result)
                {
                    Log2.verboseOrError(
                            TAG,
                            (result.isSuccessful() && result.getPayloadObject() != null),
                            "<< CloudRequest GET onComplete in fetch",
                            result);
                    listener.onSuccess(result, zones);
                }
            }
        );
    }


    // CloudSettings interface ---------------------------------------------------------------------

    @Override
    public boolean supports(@NonNull ProfileSettingKey key)
    {
        return SUPPORTED_FIELDS.contains(key);
    }

    @Nullable
    @Override
    public Object getValue(@NonNull ProfileSettingKey key)
    {
        switch (key) {
            case TIME_ZONE:
                break;
            default:
                Log2.warn("getCfgValue unexpected", key);
        }
        return null;
    }

    @Override
    public boolean setValue(@NonNull ProfileSettingKey key, @NonNull Object value)
    {
        switch (key) {
            case TIME_ZONE:
                // For TIME_ZONE, value must be a TimeZone; any other type throws
                // ClassCastException here.
                return setTimeZone((TimeZone) value);
            default:
                Log2.warn("getCfgValue unexpected", key);
                return false;
        }
    }

    @Override
    public void save(@NonNull NetResult.ResultHandler listener)
    {
        Log2.verbose(TAG, "save");
        CloudId id = getOwner();
        CloudUrl url = Endpoints.displayPreferences(id.getServerId(), getOwnerType());
        // Uses the same URL as fetch, built from the owner id this object holds, and sends the
        // entire held JSON, including every field the server returned, as the request parameters.
        CloudRequest request = new CloudRequest(url, 0, id.getToken(), TAG);
        JSONObject params = getJson();
        request.setParams(params);
        request.executeAsync(listener);
    }


    // Value Mutators ------------------------------------------------------------------------------

    /**
     * Updates the time_zone json value
     * @param value the new time zone
     * @return false if the time zone has no ID
     * @see  TimeZone#getID()
     */
    public boolean setTimeZone(@NonNull TimeZone value)
    {
        String id = value.getID();
        // A TimeZone with a null ID is rejected before anything is written, leaving time_zone
        // unchanged; otherwise its ID, such as "Europe/Paris", is stored.
        if (id == null) { return false; }
        return putValue("time_zone", id);
    }
}
