/*
 * Converts tile indices back to the latitude and longitude of the tile's north-west corner. It
 * measures how far a location lies from the tile, taking the south-east corner from the
 * neighbouring tile (x + 1, y + 1). Equality and hashing use only the two indices.
 */
package app.pridetec;

import androidx.annotation.NonNull;

import app.log.LogCounter;
import app.units.GeoLocation;

/**
 * Tile indices on the 256 x 256 grid used by PrideTec.tileForLocation. Every instance created is
 * counted through the LogCounter.
 */
public class TileCoordinate {
    private static final String TAG = "BMapTileCoordinate";

    private static final double TILE_SIZE = 256;
    private static final int MAX_ZOOM = 8;

    @NonNull
    private static final LogCounter logger = new LogCounter(TAG, 1000);

    private final int tileX;
    private final int tileY;

    /**
     * Each construction is counted, including the temporary one made inside distanceTo.
     */
    public TileCoordinate(int x, int y) {
        tileX = x;
        tileY = y;

        logger.increment();
    }

    /**
     * Returns 0 for a location strictly inside the tile's bounds. Otherwise it returns the
     * shortest of the four corner distances, in the units GeoLocation reports. A point exactly on
     * an edge counts as outside.
     */
    public double distanceTo(@NonNull GeoLocation location) {
        final double distTileSE;
        double locationLatitude = location.getLatitude();
        double locationLongitude = location.getLongitude();

        GeoLocation tileNW = toLatLng();
        double tileN = tileNW.getLatitude();
        double tileW = tileNW.getLongitude();

        GeoLocation tileSE = new TileCoordinate(tileX + 1, tileY + 1).toLatLng();
        double tileS = tileSE.getLatitude();
        double tileE = tileSE.getLongitude();

        // check if location is inside tile
        if (locationLatitude < tileN && locationLatitude > tileS &&
                locationLongitude > tileW && locationLongitude < tileE) {
            return 0;
        }

        final double distTileNW = location.distanceTo(tileNW);
        distTileSE = location.distanceTo(tileSE);
        final double distTileNE = location.distanceToCoordinates(tileN, tileE);
        final double distTileSW = location.distanceToCoordinates(tileS, tileW);

        double shortest = distTileNW;
        shortest = Math.min(shortest, distTileSE);
        shortest = Math.min(shortest, distTileNE);
        shortest = Math.min(shortest, distTileSW);
        return shortest;
    }

    @NonNull
    public GeoLocation toLatLng() {
        // n maps tileY 0..256 onto pi..-pi. tileY 128 gives n = 0 and so latitude 0; tileY 0 gives
        // n = pi, about 85.05 degrees north.
        double n = (1 - tileY * 2 / TILE_SIZE) * Math.PI;

        // For example, tileX 128 gives 128 / 256 * 360 - 180 = 0 degrees.
        double lng = tileX / TILE_SIZE * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));

        return new GeoLocation(lat, lng);
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    @Override
    public int hashCode() {
        // trivial hash function
        return tileX * 54 + tileY;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact class, so a subclass instance never equals a TileCoordinate.
        if (obj == null || !TileCoordinate.class.equals(obj.getClass())) {
            return false;
        }

        TileCoordinate tile = (TileCoordinate) obj;
        if (tileX != tile.tileX) {
            return false;
        }

        return tileY == tile.tileY;
    }

    @NonNull
    @Override
    public String toString() {
        return "BMapTileCoordinate [" + tileX + ' ' + tileY + ']';
    }

    /**
     * Returns the same constant for every instance.
     */
    public int getMaxZoom() {
        return MAX_ZOOM;
    }
}
