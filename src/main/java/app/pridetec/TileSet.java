/*
 * Holds a zoom level, a set of tile coordinates and an optional set of integer routing
 * coordinates, all parsed from JSON objects. Both sets are copied on the way in and on the way
 * out, so an instance never shares them with callers. distanceTo asks each tile for its distance
 * and keeps the smallest.
 */
package app.pridetec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.GeoLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileSet {
    private final byte zoom;

    /**
     * Null when the JSON had no "routing_coordinates" key, and getRoutingCoordinates passes that
     * on as null rather than as an empty set.
     */
    @Nullable
    private final Set<Integer> routingCoordinates;

    @NonNull
    private final Set<TileCoordinate> tiles;

    public TileSet(byte zoom, @NonNull Set<TileCoordinate> tiles, @Nullable Set<Integer> routingCoordinates) {
        this.zoom = zoom;
        this.tiles = new HashSet<>(tiles);
        if (routingCoordinates == null) {
            this.routingCoordinates = null;
        } else {
            this.routingCoordinates = new HashSet<>(routingCoordinates);
        }
    }

    @NonNull
    public static TileSet fromJson(@NonNull JSONObject json) throws JSONException {
        final Set<TileCoordinate> tiles = new HashSet<>();
        // The cast keeps only the low byte; for example, 300 becomes 44.
        final byte zoom = (byte) json.getInt("zoom");

        final JSONArray tilesArray = json.getJSONArray("tile_coordinates");
        if (tilesArray != null) {
            final int len = tilesArray.length();
            for (int t = 0; t < len; t++) {
                final JSONArray tileArray = tilesArray.getJSONArray(t);
                // Entries that aren't exactly [x, y] pairs are skipped, while a non-array entry
                // makes getJSONArray throw. Duplicate pairs collapse into one entry through
                // TileCoordinate.equals.
                if (tileArray != null && tileArray.length() == 2) {
                    tiles.add(new TileCoordinate(tileArray.getInt(0), tileArray.getInt(1)));
                }
            }
        }

        Set<Integer> routingCoordinates = null;
        if (json.has("routing_coordinates")) {
            final JSONArray routingArray = json.getJSONArray("routing_coordinates");
            if (routingArray != null) {
                final int len = routingArray.length();
                // Repeated values collapse, so the set can end up smaller than len.
                routingCoordinates = new HashSet<>(len);
                for (int r = 0; r < len; r++) {
                    routingCoordinates.add(routingArray.getInt(r));
                }
            }
        }

        return new TileSet(zoom, tiles, routingCoordinates);
    }

    @NonNull
    public static List<TileSet> fromJsonArray(@NonNull JSONArray array) throws JSONException {
        final List<TileSet> result = new ArrayList<>();
        final int len = array.length();
        // An exception from any one element aborts parsing of the whole array.
        for (int i = 0; i < len; i++) {
            final JSONObject tileSetJson = array.getJSONObject(i);
            if (tileSetJson != null) {
                result.add(fromJson(tileSetJson));
            }
        }
        return result;
    }

    public boolean containsCoordinate(int tileX, int tileY) {
        // Linear scan comparing indices, so the cost grows with the number of tiles.
        for (TileCoordinate tile : tiles) {
            if (tile.getTileX() == tileX && tile.getTileY() == tileY) {
                return true;
            }
        }
        return false;
    }

    public double distanceTo(@NonNull GeoLocation location) {
        // starts at roughly the earth's circumference in metres
        double shortest = 4.0075E7;
        // With no tiles, the starting value is returned unchanged. A zero distance stops the loop
        // early because nothing can be closer.
        for (TileCoordinate tile : tiles) {
            shortest = Math.min(shortest, tile.distanceTo(location));
            if (shortest == 0) {
                break;
            }
        }
        return shortest;
    }

    @Nullable
    public Set<Integer> getRoutingCoordinates() {
        // Returns a fresh copy so callers can't change this set; the result is null, not empty,
        // when the JSON had no routing coordinates.
        return routingCoordinates == null ? null : new HashSet<>(routingCoordinates);
    }

    @NonNull
    public Set<TileCoordinate> getTiles() {
        return new HashSet<>(tiles);
    }

    public byte getZoom() {
        return zoom;
    }

    @NonNull
    @Override
    public String toString() {
        return "BMapTileSet [zoom=" + zoom + " coords=" + tiles.size() + ']';
    }
}
