/*
 * Models a tree of downloadable map packs, where each pack holds its own tile sets, optional child
 * packs, byte sizes for map and routing data, and a version. Packs are built from JSON by
 * parseSubPacks, which calls fromJson for each array entry; fromJson recurses through "sub_packs",
 * picks a version from the optional SparseIntArray and then fills in the aggregate tile counts.
 * The tile counts stay zero until computeMapTileCount and computeRoutingTileCount run, so any pack
 * built directly through the constructor must call both before getTileCount is meaningful. The
 * other methods walk the tree: filter matching, flattening, lookup by tile coordinate or location,
 * and distance measurement. getMapNameResId turns the numeric id into a localized display name,
 * and getDisplayName falls back to the raw name when no resource matches.
 */
package app.pridetec;

import android.content.Context;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;
import app.geo.LocationSample;
import app.log.LogFormat;
import app.units.GeoLocation;
import app.util2.ListWrapper;
import app.util2.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TilePack {

    /**
     * Only the tile sets owned directly by this pack; getTileSetsRecursive adds those of all
     * descendants.
     */
    @NonNull private final ListWrapper<TileSet> tileSets;
    /**
     * Comes from the JSON "id" key. The value -1 makes measureDistance return zeros, and
     * getMapNameResId narrows it to int before matching.
     */
    private final long id;
    /**
     * Byte size from the JSON "size" key; toString shows it divided by 1000.
     */
    private final long mapSize;
    /**
     * Byte size from the optional JSON "routing_size" key, 0 when that key is absent.
     */
    private final long routingSize;
    @NonNull private final String name;
    /**
     * Child packs forming the tree below this pack; each child is itself a full TilePack with its
     * own counts.
     */
    @NonNull private final ListWrapper<TilePack> subPacks;
    /**
     * Aggregate over this pack and all descendants, written only by computeRoutingTileCountOf and
     * 0 until that has run.
     */
    private long routingTileCount;
    /**
     * Aggregate over this pack and all descendants, written only by computeMapTileCountOf and 0
     * until that has run.
     */
    private long mapTileCount;
    /**
     * Unlike the other descriptive fields this is not final; setVersion can replace it after
     * parsing.
     */
    private int version;

    /**
     * Predicate applied to every pack in a tree by matchesRecursively and allMatchRecursively.
     */
    public interface TilePackFilter {
        boolean matches(@NonNull TilePack pack);
    }

    /**
     * Depth-first and pre-order: the pack itself is tested before its children, and the walk stops
     * at the first pack that fails, so later subtrees are not visited.
     */
    public static boolean matchesRecursively(@NonNull TilePack pack, @NonNull TilePackFilter filter) {
        // A failing parent short-circuits, and none of its sub packs are checked at all.
        if(!filter.matches(pack))
            return false;

        final ListWrapper<TilePack> subPacks = pack.getSubPacks();
        final int subsCount = subPacks.size();

        // Each child's whole subtree must match, so a failure deep in the first child returns
        // false before the second child is looked at.
        for(int i=0; i<subsCount; i++) {
            if(!matchesRecursively(subPacks.getAt(i), filter))
                return false;
        }
        return true;
    }

    /**
     * True only when every pack in the list and every descendant of each passes the filter; an
     * empty list yields true because the loop never runs.
     */
    public static boolean allMatchRecursively(@NonNull ListWrapper<TilePack> packs, @NonNull TilePackFilter filter) {
        final int packCount = packs.size();
        for(int i=0; i<packCount; i++) {
            if(!matchesRecursively(packs.getAt(i), filter))
                return false;
        }

        return true;
    }

    /**
     * Create a new TilePack
     * name will be set as displayname if no other is found
     */
    public TilePack(long id, @NonNull String name, long mapSize, long routingSize, @NonNull List<TilePack> subPacks, @NonNull List<TileSet> tileSets, int version) {
        // The tile count fields are not set here and stay 0; fromJson calls computeMapTileCount
        // and computeRoutingTileCount right after construction.
        this.name = name;
        this.id = id;
        this.mapSize = mapSize;
        this.routingSize = routingSize;
        this.subPacks = new ListWrapper<>(subPacks);
        this.tileSets = new ListWrapper<>(tileSets);
        this.version = version;
    }

    /**
     * Flattens all descendants (not this pack itself) into a new list.
     */
    @NonNull
    public List<TilePack> getSubPacksRecursive() {
        List<TilePack> list = new ArrayList<>();
        final int subPackCount = subPacks.size();

        // All direct children are added first, before any grandchild.
        for(int i = 0; i< subPackCount; i++)
            list.add(subPacks.getNonNullAt(i));

        // Then each child's own descendants are appended in child order. Example: A has children B
        // and C, and B has child D; A's result is [B, C, D].
        for(int i = 0; i< subPackCount; i++)
            list.addAll(subPacks.getNonNullAt(i).getSubPacksRecursive());

        return list;
    }

    /**
     * Collects this pack's own tile sets first, then appends each child's recursive result in
     * child order, giving a depth-first list that includes every tile set in the subtree.
     */
    @NonNull
    public List<TileSet> getTileSetsRecursive() {
        List<TileSet> list = new ArrayList<>();
        final int tileSetCount = tileSets.size();

        for(int i = 0; i< tileSetCount; i++)
            list.add(tileSets.getNonNullAt(i));

        final int subPackCount = subPacks.size();

        for(int i = 0; i< subPackCount; i++)
            list.addAll(subPacks.getNonNullAt(i).getTileSetsRecursive());

        return list;
    }

    /**
     * True when the wrapped sub pack list has at least one entry; says nothing about deeper
     * levels.
     */
    public boolean hasSubPacks() {
        return !subPacks.isEmpty();
    }

    @NonNull
    public ListWrapper<TilePack> getSubPacks() {
        return subPacks;
    }

    public long getId() {
        return id;
    }

    /**
     * Works through the sentinel contract with getMapNameResId: a resource id of R.string.UNKNOWN
     * means no localized name exists for this id.
     */
    @NonNull public String getDisplayName(@NonNull Context context) {
        int rid = getMapNameResId();
        // Unlisted ids show the raw name from the JSON, so any pack still gets a readable label.
        if(rid == R.string.UNKNOWN)
            return getName();
        return context.getString(rid);
    }

    @NonNull
    public String getName() {
        return name;
    }

    /**
     * Passes the map byte size and the caller's name to LogFormat.formatBytes; getRoutingKey and
     * getCombinedKey differ only in which size they pass.
     */
    @NonNull
    public String getMapKey(@NonNull String customName) {
        return LogFormat.formatBytes(mapSize, customName);
    }

    @NonNull
    public String getRoutingKey(@NonNull String customName) {
        return LogFormat.formatBytes(routingSize, customName);
    }

    /**
     * Passes the sum of map and routing sizes, the same total that getMapSize(true) returns.
     */
    @NonNull
    public String getCombinedKey(@NonNull String customName) {
        return LogFormat.formatBytes(mapSize+routingSize, customName);
    }

    public long getRoutingSize() {
        return routingSize;
    }

    /**
     * With addedRouting false only the map bytes count. Example: mapSize 500 and routingSize 200
     * give 700 with routing and 500 without.
     */
    public long getMapSize(boolean addedRouting) {
        return mapSize + (addedRouting ? routingSize : 0);
    }

    /**
     * Reads the cached counts, so it returns 0 until the compute methods have run on this pack.
     */
    public long getTileCount(boolean addedRouting) {
        return mapTileCount + (addedRouting ? routingTileCount : 0);
    }

    /**
     * Returns the packs in this subtree that own a tile set containing the tile coordinate (x, y).
     * A match on this pack's own tile sets takes precedence: the result is then just this pack,
     * and any matches from descendants are dropped.
     */
    @NonNull
    public List<TilePack> findPacksAt(int x, int y) {
        List<TilePack> list = new ArrayList<>();

        final int subsCount = subPacks.size();
        // Descendant matches are gathered first and kept only if no tile set of this pack contains
        // the coordinate.
        for(int i=0; i<subsCount; i++)
            list.addAll(subPacks.getNonNullAt(i).findPacksAt(x, y));

        final int tileSetCount = tileSets.size();
        // The first containing tile set decides. Example: if a parent and its child both cover (x,
        // y), the parent returns [parent] rather than [child].
        for(int i=0; i<tileSetCount; i++)
            if(tileSets.getNonNullAt(i).containsCoordinate(x, y))
                return Collections.singletonList(this);

        // Reached only when no own tile set contains the point, so the result holds the deepest
        // matching descendants or is empty.
        return list;
    }

    /**
     * Same precedence rule as findPacksAt, but a tile set counts as a match when its distanceTo
     * the sample's latitude and longitude is below 1, in whatever units distanceTo uses.
     */
    @NonNull
    public List<TilePack> findPacksNear(@NonNull LocationSample sample) {
        // The sample is converted once here and reused for every tile set in this pack; each
        // recursive call builds its own GeoLocation.
        GeoLocation geoLocation = new GeoLocation(sample.getLatDeg(), sample.getLonDeg());

        List<TilePack> list = new ArrayList<>();

        final int subsCount = subPacks.size();
        for(int i=0; i<subsCount; i++)
            list.addAll(subPacks.getNonNullAt(i).findPacksNear(sample));

        final int tileSetCount = tileSets.size();
        for(int i=0; i<tileSetCount; i++)
            if(tileSets.getNonNullAt(i).distanceTo(geoLocation) < 1)
                return Collections.singletonList(this);

        return list;
    }

    @NonNull
    public ListWrapper<TileSet> getTileSets() {
        return tileSets;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Debug text with sizes shown divided by 1000 by integer division, so values below 1000 bytes
     * print as 0.
     */
    @NonNull @Override
    public String toString() {
        return "BMapTilePack [" + id + " " + name +
                " mapSizeKb=" + (mapSize / 1000) +
                " routingSizeKb=" + (routingSize / 1000) +
                " subPacks=" + subPacks.size() +
                " tileSets=" + tileSets.size() +
                " mapTileCount=" + mapTileCount +
                " routingTileCount=" + routingTileCount +
                " version=" + version +
                "]";
    }

    /**
     * Maps the numeric pack id from the pack data to a localized name resource. The id is cast to
     * int, so a long id outside int range wraps before matching. Several ids share one resource,
     * for example 60 and 61, 80 and 222, 201 and 252, 212 and 268, and 223 and 273, so the display
     * name alone does not tell such packs apart. Any unlisted id yields R.string.UNKNOWN, which
     * getDisplayName treats as the signal to fall back to the raw name.
     */
    private int getMapNameResId() {
        switch ((int)id) {

            //Africa
            case 1: return R.string.pridetec_Africa;
            case 2: return R.string.pridetec_Algeria;
            case 3: return R.string.pridetec_Angola;
            case 4: return R.string.pridetec_Benin;
            case 5: return R.string.pridetec_Botswana;
            case 6: return R.string.pridetec_Burkina_Faso;
            case 7: return R.string.pridetec_Burundi;
            case 8: return R.string.pridetec_Cameroon;
            case 9: return R.string.pridetec_Cape_Verde;
            case 10: return R.string.pridetec_Central_African_Republic;
            case 11: return R.string.pridetec_Chad;
            case 12: return R.string.pridetec_Comoros;
            case 13: return R.string.pridetec_Cote_d_Ivoire;
            case 14: return R.string.pridetec_Democratic_Republic_of_the_Congo;
            case 15: return R.string.pridetec_Djibouti;
            case 16: return R.string.pridetec_Egypt;
            case 17: return R.string.pridetec_Equatorial_Guinea;
            case 18: return R.string.pridetec_Eritrea;
            case 19: return R.string.pridetec_Ethiopia;
            case 20: return R.string.pridetec_French_Southern_Territories;
            case 21: return R.string.pridetec_Gabon;
            case 22: return R.string.pridetec_Gambia;
            case 23: return R.string.pridetec_Ghana;
            case 24: return R.string.pridetec_Guinea;
            case 25: return R.string.pridetec_Guinea_Bissau;
            case 26: return R.string.pridetec_Kenya;
            case 27: return R.string.pridetec_Lesotho;
            case 28: return R.string.pridetec_Liberia;
            case 29: return R.string.pridetec_Libya;
            case 30: return R.string.pridetec_Madagascar;
            case 31: return R.string.pridetec_Malawi;
            case 32: return R.string.pridetec_Mali;
            case 33: return R.string.pridetec_Mauritania;
            case 34: return R.string.pridetec_Mauritius;
            case 35: return R.string.pridetec_Mayotte;
            case 36: return R.string.pridetec_Morocco;
            case 37: return R.string.pridetec_Mozambique;
            case 38: return R.string.pridetec_Namibia;
            case 39: return R.string.pridetec_Niger;
            case 40: return R.string.pridetec_Nigeria;
            case 41: return R.string.pridetec_Republic_of_Congo;
            case 42: return R.string.pridetec_Reunion;
            case 43: return R.string.pridetec_Rwanda;
            case 44: return R.string.pridetec_Saint_Helena;
            case 45: return R.string.pridetec_Sao_Tome_and_Principe;
            case 46: return R.string.pridetec_Senegal;
            case 47: return R.string.pridetec_Seychelles;
            case 48: return R.string.pridetec_Sierra_Leone;
            case 49: return R.string.pridetec_Somalia;
            case 50: return R.string.pridetec_South_Africa;
            case 51: return R.string.pridetec_Sudan;
            case 52: return R.string.pridetec_Swaziland;
            case 53: return R.string.pridetec_Tanzania;
            case 54: return R.string.pridetec_Togo;
            case 55: return R.string.pridetec_Tunisia;
            case 56: return R.string.pridetec_Uganda;
            case 57: return R.string.pridetec_Western_Sahara;
            case 58: return R.string.pridetec_Zambia;
            case 59: return R.string.pridetec_Zimbabwe;

            //Antarctica
            case 60: return R.string.pridetec_Antarctica;
            case 61: return R.string.pridetec_Antarctica;
            case 62: return R.string.pridetec_Bouvet_Island;
            case 63: return R.string.pridetec_Heard_Island_and_McDonald_Islands;
            case 64: return R.string.pridetec_South_Georgia_and_the_South_Sandwich_Islands;

            //Asia
            case 65: return R.string.pridetec_Asia;
            case 66: return R.string.pridetec_Afghanistan;
            case 67: return R.string.pridetec_Armenia;
            case 68: return R.string.pridetec_Azerbaijan;
            case 69: return R.string.pridetec_Bahrain;
            case 70: return R.string.pridetec_Bangladesh;
            case 71: return R.string.pridetec_Bhutan;
            case 72: return R.string.pridetec_British_Indian_Ocean_Territory;
            case 73: return R.string.pridetec_Brunei;
            case 74: return R.string.pridetec_Cambodia;
            case 75: return R.string.pridetec_China;
            case 76: return R.string.pridetec_Christmas_Island;
            case 77: return R.string.pridetec_Cocos_Islands;
            case 78: return R.string.pridetec_Cyprus;
            case 79: return R.string.pridetec_East_Timor;
            case 80: return R.string.pridetec_Georgia;
            case 81: return R.string.pridetec_Hong_Kong;
            case 82: return R.string.pridetec_India;
            case 83: return R.string.pridetec_Indonesia;
            case 84: return R.string.pridetec_Iran;
            case 85: return R.string.pridetec_Iraq;
            case 86: return R.string.pridetec_Israel;
            case 87: return R.string.pridetec_Japan;
            case 88: return R.string.pridetec_Jordan;
            case 89: return R.string.pridetec_Kazakhstan;
            case 90: return R.string.pridetec_Kuwait;
            case 91: return R.string.pridetec_Kyrgyzstan;
            case 92: return R.string.pridetec_Laos;
            case 93: return R.string.pridetec_Lebanon;
            case 94: return R.string.pridetec_Macao;
            case 95: return R.string.pridetec_Malaysia;
            case 96: return R.string.pridetec_Maldives;
            case 97: return R.string.pridetec_Mongolia;
            case 98: return R.string.pridetec_Myanmar;
            case 99: return R.string.pridetec_Nepal;
            case 100: return R.string.pridetec_North_Korea;
            case 101: return R.string.pridetec_Oman;
            case 102: return R.string.pridetec_Pakistan;
            case 103: return R.string.pridetec_Palestina;
            case 104: return R.string.pridetec_Paracel_Islands;
            case 105: return R.string.pridetec_Philippines;
            case 106: return R.string.pridetec_Qatar;
            case 107: return R.string.pridetec_Saudi_Arabia;
            case 108: return R.string.pridetec_Singapore;
            case 109: return R.string.pridetec_South_Korea;
            case 110: return R.string.pridetec_Spratly_islands;
            case 111: return R.string.pridetec_Sri_Lanka;
            case 112: return R.string.pridetec_Syria;
            case 113: return R.string.pridetec_Taiwan;
            case 114: return R.string.pridetec_Tajikistan;
            case 115: return R.string.pridetec_Thailand;
            case 116: return R.string.pridetec_Turkey;
            case 117: return R.string.pridetec_Turkmenistan;
            case 118: return R.string.pridetec_United_Arab_Emirates;
            case 119: return R.string.pridetec_Uzbekistan;
            case 120: return R.string.pridetec_Vietnam;
            case 121: return R.string.pridetec_Yemen;

            //Europe
            case 122: return R.string.pridetec_Europe;
            case 123: return R.string.pridetec_Albania;
            case 124: return R.string.pridetec_Andorra;
            case 125: return R.string.pridetec_Austria;
            case 126: return R.string.pridetec_Belarus;
            case 127: return R.string.pridetec_Belgium;
            case 128: return R.string.pridetec_Bosnia_and_Herzegovina;
            case 129: return R.string.pridetec_Bulgaria;
            case 130: return R.string.pridetec_Croatia;
            case 131: return R.string.pridetec_Czech_Republic;
            case 132: return R.string.pridetec_Denmark;
            case 133: return R.string.pridetec_Estonia;
            case 134: return R.string.pridetec_Faroe_Islands;
            case 135: return R.string.pridetec_Finland;
            case 136: return R.string.pridetec_France;
            case 137: return R.string.pridetec_Germany;
            case 138: return R.string.pridetec_Gibraltar;
            case 139: return R.string.pridetec_Greece;
            case 140: return R.string.pridetec_Guernsey;
            case 141: return R.string.pridetec_Hungary;
            case 142: return R.string.pridetec_Iceland;
            case 143: return R.string.pridetec_Ireland;
            case 144: return R.string.pridetec_Isle_of_Man;
            case 145: return R.string.pridetec_Italy;
            case 146: return R.string.pridetec_Jersey;
            case 147: return R.string.pridetec_Latvia;
            case 148: return R.string.pridetec_Liechtenstein;
            case 149: return R.string.pridetec_Lithuania;
            case 150: return R.string.pridetec_Luxembourg;
            case 151: return R.string.pridetec_Macedonia;
            case 152: return R.string.pridetec_Malta;
            case 153: return R.string.pridetec_Moldova;
            case 154: return R.string.pridetec_Monaco;
            case 155: return R.string.pridetec_Montenegro;
            case 156: return R.string.pridetec_Netherlands;
            case 157: return R.string.pridetec_Norway;
            case 158: return R.string.pridetec_Poland;
            case 159: return R.string.pridetec_Portugal;
            case 160: return R.string.pridetec_Romania;
            case 161: return R.string.pridetec_Russia;
            case 162: return R.string.pridetec_San_Marino;
            case 163: return R.string.pridetec_Serbia;
            case 164: return R.string.pridetec_Slovakia;
            case 165: return R.string.pridetec_Slovenia;
            case 166: return R.string.pridetec_Spain;
            case 167: return R.string.pridetec_Svalbard_and_Jan_Mayen;
            case 168: return R.string.pridetec_Sweden;
            case 169: return R.string.pridetec_Switzerland;
            case 170: return R.string.pridetec_Ukraine;
            case 171: return R.string.pridetec_United_Kingdom;
            case 172: return R.string.pridetec_Vatican_City;
            case 173: return R.string.pridetec_Aland;

            //North America
            case 174: return R.string.pridetec_North_America;
            case 175: return R.string.pridetec_Anguilla;
            case 176: return R.string.pridetec_Antigua_and_Barbuda;
            case 177: return R.string.pridetec_Bahamas;
            case 178: return R.string.pridetec_Barbados;
            case 179: return R.string.pridetec_Belize;
            case 180: return R.string.pridetec_Bermuda;
            case 181: return R.string.pridetec_British_Virgin_Islands;
            case 182: return R.string.pridetec_Canada;
            case 183: return R.string.pridetec_Cayman_Islands;
            case 184: return R.string.pridetec_Costa_Rica;
            case 185: return R.string.pridetec_Cuba;
            case 186: return R.string.pridetec_Dominica;
            case 187: return R.string.pridetec_Dominican_Republic;
            case 188: return R.string.pridetec_El_Salvador;
            case 189: return R.string.pridetec_Greenland;
            case 190: return R.string.pridetec_Grenada;
            case 191: return R.string.pridetec_Guadeloupe;
            case 192: return R.string.pridetec_Guatemala;
            case 193: return R.string.pridetec_Haiti;
            case 194: return R.string.pridetec_Honduras;
            case 195: return R.string.pridetec_Jamaica;
            case 196: return R.string.pridetec_Martinique;
            case 197: return R.string.pridetec_Mexico;
            case 198: return R.string.pridetec_Montserrat;
            case 199: return R.string.pridetec_Nicaragua;
            case 200: return R.string.pridetec_Panama;
            case 201: return R.string.pridetec_Puerto_Rico;
            case 202: return R.string.pridetec_Saint_Kitts_and_Nevis;
            case 203: return R.string.pridetec_Saint_Lucia;
            case 204: return R.string.pridetec_Saint_Vincent_and_the_Grenadines;
            case 205: return R.string.pridetec_Saint_Barthelemy;
            case 206: return R.string.pridetec_Saint_Martin;
            case 207: return R.string.pridetec_Sint_Maarten;
            case 208: return R.string.pridetec_Turks_and_Caicos_Islands;
            case 209: return R.string.pridetec_United_States;
            case 210: return R.string.pridetec_Alabama;
            case 211: return R.string.pridetec_Alaska;
            case 212: return R.string.pridetec_American_Samoa;
            case 213: return R.string.pridetec_Arizona;
            case 214: return R.string.pridetec_Arkansas;
            case 215: return R.string.pridetec_California;
            case 216: return R.string.pridetec_Colorado;
            case 217: return R.string.pridetec_Commonwealth_of_the_Northern_Mariana_Islands;
            case 218: return R.string.pridetec_Connecticut;
            case 219: return R.string.pridetec_Delaware;
            case 220: return R.string.pridetec_District_of_Columbia;
            case 221: return R.string.pridetec_Florida;
            case 222: return R.string.pridetec_Georgia;
            case 223: return R.string.pridetec_Guam;
            case 224: return R.string.pridetec_Hawaii;
            case 225: return R.string.pridetec_Idaho;
            case 226: return R.string.pridetec_Illinois;
            case 227: return R.string.pridetec_Indiana;
            case 228: return R.string.pridetec_Iowa;
            case 229: return R.string.pridetec_Kansas;
            case 230: return R.string.pridetec_Kentucky;
            case 231: return R.string.pridetec_Louisiana;
            case 232: return R.string.pridetec_Maine;
            case 233: return R.string.pridetec_Maryland;
            case 234: return R.string.pridetec_Massachusetts;
            case 235: return R.string.pridetec_Michigan;
            case 236: return R.string.pridetec_Minnesota;
            case 237: return R.string.pridetec_Mississippi;
            case 238: return R.string.pridetec_Missouri;
            case 239: return R.string.pridetec_Montana;
            case 240: return R.string.pridetec_Nebraska;
            case 241: return R.string.pridetec_Nevada;
            case 242: return R.string.pridetec_New_Hampshire;
            case 243: return R.string.pridetec_New_Jersey;
            case 244: return R.string.pridetec_New_Mexico;
            case 245: return R.string.pridetec_New_York;
            case 246: return R.string.pridetec_North_Carolina;
            case 247: return R.string.pridetec_North_Dakota;
            case 248: return R.string.pridetec_Ohio;
            case 249: return R.string.pridetec_Oklahoma;
            case 250: return R.string.pridetec_Oregon;
            case 251: return R.string.pridetec_Pennsylvania;
            case 252: return R.string.pridetec_Puerto_Rico;
            case 253: return R.string.pridetec_Rhode_Island;
            case 254: return R.string.pridetec_South_Carolina;
            case 255: return R.string.pridetec_South_Dakota;
            case 256: return R.string.pridetec_Tennessee;
            case 257: return R.string.pridetec_Texas;
            case 258: return R.string.pridetec_United_States_Virgin_Islands;
            case 259: return R.string.pridetec_Utah;
            case 260: return R.string.pridetec_Vermont;
            case 261: return R.string.pridetec_Virginia;
            case 262: return R.string.pridetec_Washington;
            case 263: return R.string.pridetec_West_Virginia;
            case 264: return R.string.pridetec_Wisconsin;
            case 265: return R.string.pridetec_Wyoming;
            case 266: return R.string.pridetec_Virgin_Islands_US;

            //Oceania
            case 267: return R.string.pridetec_Oceania;
            case 268: return R.string.pridetec_American_Samoa;
            case 269: return R.string.pridetec_Australia;
            case 270: return R.string.pridetec_Cook_Islands;
            case 271: return R.string.pridetec_Fiji;
            case 272: return R.string.pridetec_French_Polynesia;
            case 273: return R.string.pridetec_Guam;
            case 274: return R.string.pridetec_Kiribati;
            case 275: return R.string.pridetec_Marshall_Islands;
            case 276: return R.string.pridetec_Micronesia;
            case 277: return R.string.pridetec_Nauru;
            case 278: return R.string.pridetec_New_Caledonia;
            case 279: return R.string.pridetec_New_Zealand;
            case 280: return R.string.pridetec_Niue;
            case 281: return R.string.pridetec_Norfolk_Island;
            case 282: return R.string.pridetec_Northern_Mariana_Islands;
            case 283: return R.string.pridetec_Palau;
            case 284: return R.string.pridetec_Papua_New_Guinea;
            case 285: return R.string.pridetec_Pitcairn_Islands;
            case 286: return R.string.pridetec_Samoa;
            case 287: return R.string.pridetec_Solomon_Islands;
            case 288: return R.string.pridetec_Tokelau;
            case 289: return R.string.pridetec_Tonga;
            case 290: return R.string.pridetec_Tuvalu;
            case 291: return R.string.pridetec_United_States_Minor_Outlying_Islands;
            case 292: return R.string.pridetec_Vanuatu;
            case 293: return R.string.pridetec_Wallis_and_Futuna;

            //South America
            case 294: return R.string.pridetec_South_America;
            case 295: return R.string.pridetec_Argentina;
            case 296: return R.string.pridetec_Aruba;
            case 297: return R.string.pridetec_Bolivia;
            case 298: return R.string.pridetec_Bonaire;
            case 299: return R.string.pridetec_Brazil;
            case 300: return R.string.pridetec_Chile;
            case 301: return R.string.pridetec_Clipperton_Island;
            case 302: return R.string.pridetec_Colombia;
            case 303: return R.string.pridetec_Curacao;
            case 304: return R.string.pridetec_Ecuador;
            case 305: return R.string.pridetec_Falkland_Islands;
            case 306: return R.string.pridetec_French_Guiana;
            case 307: return R.string.pridetec_Guyana;
            case 308: return R.string.pridetec_Paraguay;
            case 309: return R.string.pridetec_Peru;
            case 310: return R.string.pridetec_Saint_Pierre_and_Miquelon;
            case 311: return R.string.pridetec_Suriname;
            case 312: return R.string.pridetec_Trinidad_and_Tobago;
            case 313: return R.string.pridetec_Uruguay;
            case 314: return R.string.pridetec_Venezuela;

            //parts
            case 315: return R.string.pridetec_Alsace;
            case 316: return R.string.pridetec_Aquitaine;
            case 317: return R.string.pridetec_Auvergne;
            case 318: return R.string.pridetec_Ile_de_France;
            case 319: return R.string.pridetec_Basse_Normandie;
            case 320: return R.string.pridetec_Bourgogne;
            case 321: return R.string.pridetec_Bretagne;
            case 322: return R.string.pridetec_Centre;
            case 323: return R.string.pridetec_Champagne_Ardenne;
            case 324: return R.string.pridetec_Corse;
            case 325: return R.string.pridetec_Franche_Comte;
            case 326: return R.string.pridetec_Haute_Normandie;
            case 327: return R.string.pridetec_Languedoc_Roussillon;
            case 328: return R.string.pridetec_Limousin;
            case 329: return R.string.pridetec_Lorraine;
            case 330: return R.string.pridetec_Midi_Pyrenees;
            case 331: return R.string.pridetec_Nord_Pas_de_Calais;
            case 332: return R.string.pridetec_Pays_de_la_Loire;
            case 333: return R.string.pridetec_Picardie;
            case 334: return R.string.pridetec_Poitou_Charentes;
            case 335: return R.string.pridetec_Provence_Alpes_Cote_d_Azur;
            case 336: return R.string.pridetec_Rhone_Alpes;
            case 337: return R.string.pridetec_Baden_Wurttemberg;
            case 338: return R.string.pridetec_Bavaria;
            case 339: return R.string.pridetec_Berlin;
            case 340: return R.string.pridetec_Brandenburg;
            case 341: return R.string.pridetec_Bremen;
            case 342: return R.string.pridetec_Hamburg;
            case 343: return R.string.pridetec_Hesse;
            case 344: return R.string.pridetec_Lower_Saxony;
            case 345: return R.string.pridetec_Mecklenburg_Vorpommern;
            case 346: return R.string.pridetec_North_Rhine_Westphalia;
            case 347: return R.string.pridetec_Rhineland_Palatinate;
            case 348: return R.string.pridetec_Saarland;
            case 349: return R.string.pridetec_Saxony;
            case 350: return R.string.pridetec_Saxony_Anhalt;
            case 351: return R.string.pridetec_Schleswig_Holstein;
            case 352: return R.string.pridetec_Thuringia;
            case 353: return R.string.pridetec_England;
            case 354: return R.string.pridetec_Northern_Ireland;
            case 355: return R.string.pridetec_Scotland;
            case 356: return R.string.pridetec_Wales;
            case 357: return R.string.pridetec_Chubu_Region;
            case 358: return R.string.pridetec_Chugoku_Region;
            case 359: return R.string.pridetec_Hokkaido_Region;
            case 360: return R.string.pridetec_Kanto;
            case 361: return R.string.pridetec_Kinki_Region;
            case 362: return R.string.pridetec_Kyushu_Region;
            case 363: return R.string.pridetec_Shikoku_Region;
            case 364: return R.string.pridetec_Tohoku;
            case 365: return R.string.pridetec_Auvergne_Rhone_Alpes;
            case 366: return R.string.pridetec_Bourgogne_Franche_Comte;
            case 367: return R.string.pridetec_Grand_Est;
            case 368: return R.string.pridetec_Hauts_de_France;
            case 369: return R.string.pridetec_Normandy;
            case 370: return R.string.pridetec_Nouvelle_Aquitaine;
            case 371: return R.string.pridetec_Occitanie;

        }


        return R.string.UNKNOWN;
    }


    /**
     * Resets and then rebuilds the map tile count bottom-up. Each sub pack is recomputed before
     * its total is added, so the result stays correct even if a sub pack's cached count is stale.
     */
    private static void computeMapTileCountOf(@NonNull TilePack pack) {
        // The reset is needed because the method only adds; without it, calling it twice would
        // double the count.
        pack.mapTileCount = 0;

        final int subPackCount = pack.subPacks.size();
        for(int i=0; i < subPackCount; i++) {
            final TilePack subPack = pack.subPacks.getNonNullAt(i);

            // This recursion means one call on the root refreshes the count of every pack in the
            // tree.
            TilePack.computeMapTileCountOf(subPack);
            pack.mapTileCount += subPack.mapTileCount;
        }

        // This pack's own contribution is the number of tiles in each of its tile sets. Example:
        // two sub packs with 10 and 5 tiles, plus one own tile set with 3 tiles, give 18.
        final int tileSetCount = pack.tileSets.size();
        for(int i=0; i < tileSetCount; i++) {
            final TileSet tileSet = pack.tileSets.getNonNullAt(i);
            pack.mapTileCount += tileSet.getTiles().size();
        }
    }

    /**
     * Public entry point; it refreshes this pack and all descendants in place.
     */
    public void computeMapTileCount() {
        computeMapTileCountOf(this);
    }

    /**
     * Mirrors computeMapTileCountOf, but counts the routing coordinates of each tile set instead
     * of its tiles.
     */
    private static void computeRoutingTileCountOf(@NonNull TilePack pack) {
        // As with the map count, the reset keeps repeated calls from adding onto the previous
        // total.
        pack.routingTileCount = 0;

        final int subPacksCount = pack.subPacks.size();
        for(int i=0; i < subPacksCount; i++) {
            final TilePack subPack = pack.subPacks.getNonNullAt(i);

            TilePack.computeRoutingTileCountOf(subPack);
            pack.routingTileCount += subPack.routingTileCount;
        }

        final int tileSetCount = pack.tileSets.size();
        for(int i=0; i < tileSetCount; i++) {
            final TileSet tileSet = pack.tileSets.getNonNullAt(i);
            // A tile set may have no routing coordinate set, and such a tile set adds nothing.
            final Set<Integer> routingCoordinates = tileSet.getRoutingCoordinates();

            if(routingCoordinates != null)
                pack.routingTileCount += routingCoordinates.size();
        }
    }

    /**
     * Public entry point; it refreshes the routing counts of this pack and every descendant.
     */
    public void computeRoutingTileCount() {
        computeRoutingTileCountOf(this);
    }


    /**
     * Builds one pack, and its whole subtree, from a JSON object. The keys "name", "size" and "id"
     * must be present, because getString, getLong and getInt throw JSONException when a key is
     * missing; "routing_size", "sub_packs" and "tile_sets" are optional.
     */
    @NonNull private static TilePack fromJson(@NonNull JSONObject rootPack, @Nullable SparseIntArray packVersions) throws JSONException {
        final String packName = rootPack.getString("name");
        final long packSize = rootPack.getLong("size");
        // Absent routing data counts as a routing size of 0 rather than as an error.
        final long packRoutingSize = rootPack.has("routing_size") ? rootPack.getLong("routing_size") : 0;
        final int packId = rootPack.getInt("id");

        // Each block below ends with a non-null list, so the constructor always receives lists,
        // empty when the key is absent.
        List<TilePack> subPacks = null;
        {
            if(rootPack.has("sub_packs")) {
                final JSONArray subPacksArray = rootPack.getJSONArray("sub_packs");

                // Recursion happens through parseSubPacks, which calls fromJson for each child and
                // passes the same version table down, so every level looks up its own id.
                if(subPacksArray != null)
                    subPacks = TilePack.parseSubPacks(subPacksArray, packVersions);
            }

            if (subPacks == null)
                subPacks = new ArrayList<>();
        }

        List<TileSet> tileSets = null;
        {
            if(rootPack.has("tile_sets")) {
                final JSONArray jRef = rootPack.getJSONArray("tile_sets");

                if(jRef != null)
                    tileSets = TileSet.fromJsonArray(jRef);
            }

            if (tileSets == null)
                tileSets = new ArrayList<>();
        }

        // The version defaults to 1 when no table is given or when the table has no usable entry
        // for this id.
        int packVersionResult = 1;

        if(packVersions != null) {
            final int defaultValue = packVersionResult;

            // SparseIntArray.get returns 0 for a missing key, so an unknown id lands in the check
            // below.
            packVersionResult = packVersions.get(packId);
            // Zero and negative stored versions are both replaced by the default. Example: a table
            // holding -3 for this id still yields version 1.
            if(packVersionResult <= 0)
                packVersionResult = defaultValue;
        }

        // The int packId widens to the long id parameter.
        final TilePack pack = new TilePack(packId, packName, packSize, packRoutingSize, subPacks, tileSets, packVersionResult);
        // Counts are computed only after construction, because the compute methods read the sub
        // pack and tile set lists held by the new pack.
        pack.computeMapTileCount();
        pack.computeRoutingTileCount();
        return pack;
    }


    /**
     * Parses a JSON array of pack objects into packs in array order. Any malformed element makes
     * the whole call throw JSONException, and no partial list is returned.
     */
    @NonNull public static List<TilePack> parseSubPacks(@NonNull JSONArray root, @Nullable SparseIntArray packVersions) throws JSONException {
        List<TilePack> list = new ArrayList<>();

        final int rootCount = root.length();
        for(int i=0; i < rootCount; i++) {
            // getJSONObject throws JSONException when the element at that index is not an object.
            final JSONObject jResult = root.getJSONObject(i);

            if(jResult != null) {
                final TilePack result = TilePack.fromJson(jResult, packVersions);
                list.add(result);
            }
        }

        return list;
    }

    /**
     * Returns a pair whose first value is the smallest tile set distance to the sample and whose
     * second is the sum of those distances divided by the tile set count. Only this pack's own
     * tile sets are used; sub packs are not visited.
     */
    @NonNull
    public Pair<Double, Double> measureDistance(@NonNull LocationSample sample) {
        // A pack with id -1 reports (0.0, 0.0) without looking at its tile sets.
        if(id == -1L) {
            return new Pair<>(0.0, 0.0);
        }
        
        GeoLocation geoLocation = new GeoLocation(sample.getLatDeg(), sample.getLonDeg());

        // min starts at Double.MAX_VALUE so that the first real distance always replaces it.
        double min = Double.MAX_VALUE;
        double mediumSqrdDist = 0;

        final int tileSetCount = tileSets.size();
        // With no tile sets the result is (Double.MAX_VALUE, 0.0), and no division by zero takes
        // place.
        if(tileSetCount <= 0)
            return new Pair<>(min, 0.0);

        for(int i = 0; i < tileSetCount; i++) {
            final TileSet tileSet = tileSets.getAt(i);

            if(tileSet != null) {
                // distanceTo is called once for the sum and once more for the minimum, with the
                // same GeoLocation each time.
                mediumSqrdDist += tileSet.distanceTo(geoLocation);
                min = Math.min(min, tileSet.distanceTo(geoLocation));
            }
        }

        // The divisor is tileSetCount, the full list size. Example: distances 2.0 and 4.0 over two
        // tile sets give (2.0, 3.0).
        mediumSqrdDist /= tileSetCount;

        return new Pair<>(min, mediumSqrdDist);
    }

    /**
     * The only way to change the version after construction; tile counts and sizes are unaffected.
     */
    public void setVersion(int packVersion) {
        this.version = packVersion;
    }
}
