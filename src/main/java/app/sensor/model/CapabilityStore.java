/*
 * Persists extra capability types per connection params in an Android SharedPreferences file named
 * after the params' id. storeCapability records a type as a true boolean under its enum name.
 * populateCapabilities reads those names back into a caller's set and deletes any name that no
 * longer matches an enum constant. ConnectionParams.getCapabilities calls populateCapabilities on
 * a fresh copy of its supported capabilities.
 */
package app.sensor.model;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.device.api.Capability;

import app.log.PrefixLogger;

import java.util.Map;
import java.util.Set;

public class CapabilityStore {

    private static final PrefixLogger log = new PrefixLogger("CapabilityStore");

    private static final String storeName = "com.ralrevio.connector.conn.connections.params.CapabilityStore";

    @NonNull
    private static SharedPreferences getPreferences(@NonNull Context context, @NonNull ConnectionParams cp) {
        // One private preferences file per params id, for example the base name plus
        // "-INTERNAL_BAROMETER", so params that share an id also share stored capabilities.
        return context.getSharedPreferences(storeName + "-" + cp.getId(), Context.MODE_PRIVATE);
    }

    @SuppressWarnings("ConstantConditions")
    static void populateCapabilities(@NonNull Context context, @NonNull ConnectionParams cp, @NonNull Set<Capability.CapabilityType> capsMutable) {
        SharedPreferences prefs = getPreferences(context, cp);
        Map<String, ?> props = prefs.getAll();
        for (String key : props.keySet()) {
            try {
                // Enum.valueOf throws IllegalArgumentException when the key matches no current
                // constant, which is handled by the stale-key branch below.
                Capability.CapabilityType ctype = Enum.valueOf(Capability.CapabilityType.class, key);
                if (capsMutable.add(ctype)) {
                    log.verbose("populate dynamic CapabilityType", ctype, "added to", cp);
                }

            } catch (IllegalArgumentException iae) {
                // CapabilityType has been renamed etc so no longer exists
                // Need to remove it from SharedPreferences
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.remove(key);
                    editor.apply();
                    log.error("populate dynamic Capability", key, "removed from ", cp);
                }
            } catch (Exception e) {
                log.error("populate Exception", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public static void storeCapability(@NonNull Context context, @NonNull ConnectionParams cp, @NonNull Capability.CapabilityType capabilityType) {
        // Written with apply(), so the write to disk is asynchronous.
        getPreferences(context, cp).edit().putBoolean(capabilityType.name(), true).apply();
    }

}
