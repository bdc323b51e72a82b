/*
 * Enumerates the bike types used for trainer route and sim modes, each with a stable int id, a
 * display name resource, and a wind and a rolling-resistance coefficient. MelnomexStore saves the
 * id and looks it up again through fromIdOrDefault, and it copies the two coefficients into its
 * own settings when a bike is chosen.
 */
package app.melnomex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.ralrevio.boltcompanion.R;

public enum BikeResistancePreset {

    /**
     * Ids are the values MelnomexStore saves under "sim-BikeType" and "route-BikeType", so they
     * must stay unique and unchanged. The store's default coefficients, 0.6 and 0.0033, are the
     * ROAD_BIKE values.
     */
    MOUNTAIN_BIKE(3, R.string.Mountain_bike, 0.7f, 0.0046f),
    ROAD_BIKE(2, R.string.Road_bike, 0.6f, 0.0033f),
    ROAD_BIKE_DROPS(1, R.string.Road_bike_in_drops, 0.416f, 0.0033f),
    TRI_BIKE(0, R.string.Tri_bike, 0.3457f, 0.0033f);

    @NonNull
    public static final BikeResistancePreset[] VALUES = values();

    private final int id;

    @StringRes
    private final int nameRes;

    private final float windCoef;

    private final float rollCoef;

    private BikeResistancePreset(int id, @StringRes int nameRes, float windCoef, float rollCoef) {
        this.id = id;
        this.nameRes = nameRes;
        this.windCoef = windCoef;
        this.rollCoef = rollCoef;
    }

    /**
     * Returns null for an unknown id, including the -1 used by MelnomexStore when nothing is stored.
     */
    @Nullable
    public static BikeResistancePreset fromId(int id) {
        // A linear scan over the four constants; for example, fromId(1) returns ROAD_BIKE_DROPS
        // and fromId(7) returns null.
        for (BikeResistancePreset bikeType : VALUES) {
            if (bikeType.id == id) return bikeType;
        }
        return null;
    }

    /**
     * Returns a {@link BikeResistancePreset} matching the provided id or the {@code fallback} if no matching one found.
     */
    @NonNull
    public static BikeResistancePreset fromIdOrDefault(int id, @NonNull BikeResistancePreset fallback) {
        BikeResistancePreset bikeType = fromId(id);
        return bikeType != null ? bikeType : fallback;
    }

    public int getId() {
        return id;
    }

    public float getWindResistance() {
        return windCoef;
    }

    @StringRes
    public int getNameRes() {
        return nameRes;
    }

    public float getRollResistance() {
        return rollCoef;
    }
}
