package app.pridetec;

import android.content.Context;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.R.Strings;
import app.geo.LocationSample;
import app.log.LogFormat;
import app.units.GeoLocation;
import app.util2.ListWrapper;
import app.util2.Pair2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node in a tree of map packs. Each pack owns its own tile sets and may hold sub-packs. Sizes
 * come from the pack data, while the tile counts are derived and stay zero until
 * computeMapTileCount and computeRoutingTileCount run.
 */
public class TilePack {

    @NonNull private final ListWrapper<TileSet> tileSets;
    private final long id;
    private final long mapSize;
    private final long routingSize;
    @NonNull private final String name;
    @NonNull private final ListWrapper<TilePack> subPacks;
    /**
     * Derived totals for this pack and all packs below it, written only by the compute methods.
     * fromJson fills them, but a pack built directly with the constructor reports zero.
     */
    private long routingTileCount;
    private long mapTileCount;
    /**
     * Not final: setVersion can replace the value after parsing.
     */
    private int version;

    public interface TilePackFilter {
        boolean matches(@NonNull TilePack pack);
    }

    /**
     * Pre-order check: the filter sees the pack before any of its sub-packs. The walk stops at the
     * first pack that fails, so later sub-packs are never passed to the filter. A pack without
     * sub-packs depends only on its own result.
     */
    public static boolean matchesRecursively(@NonNull TilePack pack, @NonNull TilePackFilter filter) {
        if(!filter.matches(pack))
            return false;

        final ListWrapper<TilePack> subPacks = pack.getSubPacks();
        final int subsCount = subPacks.size();

        for(int i=0; i<subsCount; i++) {
            if(!matchesRecursively(subPacks.getAt(i), filter))
                return false;
        }
        return true;
    }

    /**
     * True only if every pack in the list and every pack below them passes; an empty list gives
     * true.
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
        // Tile counts are not set here; see the compute methods.
        this.name = name;
        this.id = id;
        this.mapSize = mapSize;
        this.routingSize = routingSize;
        this.subPacks = new ListWrapper<>(subPacks);
        this.tileSets = new ListWrapper<>(tileSets);
        this.version = version;
    }

    /**
     * Returns every pack below this one, never this pack itself. Direct sub-packs come first in
     * order, then the descendants of each sub-pack in turn. For A with sub-packs B and C, where B
     * holds D, the result is B, C, D.
     */
    @NonNull
    public List<TilePack> getSubPacksRecursive() {
        List<TilePack> list = new ArrayList<>();
        final int subPackCount = subPacks.size();

        for(int i = 0; i< subPackCount; i++)
            list.add(subPacks.getNonNullAt(i));

        for(int i = 0; i< subPackCount; i++)
            list.addAll(subPacks.getNonNullAt(i).getSubPacksRecursive());

        return list;
    }

    /**
     * Unlike getSubPacksRecursive, this includes this pack's own tile sets, placed first, followed
     * by those of each sub-pack depth first.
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

    @NonNull public String getDisplayName(@NonNull Context context) {
        int rid = getMapNameResId();
        if(rid == Strings.UNKNOWN)
            return getName();
        return context.getString(rid);
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getMapKey(@NonNull String customName) {
        return LogFormat.formatBytes(mapSize, customName);
    }

    @NonNull
    public String getRoutingKey(@NonNull String customName) {
        return LogFormat.formatBytes(routingSize, customName);
    }

    /**
     * Formats the sum of both sizes, matching getMapSize(true).
     */
    @NonNull
    public String getCombinedKey(@NonNull String customName) {
        return LogFormat.formatBytes(mapSize+routingSize, customName);
    }

    public long getRoutingSize() {
        return routingSize;
    }

    /**
     * Sizes are taken as given in the pack data; nothing here adds up sizes from sub-packs.
     */
    public long getMapSize(boolean addedRouting) {
        return mapSize + (addedRouting ? routingSize : 0);
    }

    /**
     * Both parts are zero until the matching compute method has run.
     */
    public long getTileCount(boolean addedRouting) {
        return mapTileCount + (addedRouting ? routingTileCount : 0);
    }

    /**
     * Sub-packs are searched first. If any of this pack's own tile sets contains the coordinate,
     * their results are dropped and only this pack is returned, so a parent always hides its
     * sub-packs. The singleton list cannot be modified, while the other path returns a fresh
     * ArrayList. An empty list means no pack in this subtree covers the point.
     */
    @NonNull
    public List<TilePack> findPacksAt(int x, int y) {
        List<TilePack> list = new ArrayList<>();

        final int subsCount = subPacks.size();
        for(int i=0; i<subsCount; i++)
            list.addAll(subPacks.getNonNullAt(i).findPacksAt(x, y));

        final int tileSetCount = tileSets.size();
        for(int i=0; i<tileSetCount; i++)
            if(tileSets.getNonNullAt(i).containsCoordinate(x, y))
                return Collections.singletonList(this);

        return list;
    }

    /**
     * Same shape as findPacksAt: a parent with any tile set closer than 1, as measured by
     * TileSet.distanceTo, replaces whatever its sub-packs returned.
     */
    @NonNull
    public List<TilePack> findPacksNear(@NonNull LocationSample sample) {
        // Built once and reused for every tile set in this pack; sub-packs build their own from
        // the same sample.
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

    @NonNull @Override
    public String toString() {
        // Sizes are shown in thousands using integer division, so 1999 prints as 1 and anything
        // under 1000 as 0.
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
     * name alone does not tell such packs apart. Any unlisted id yields Strings.UNKNOWN, which
     * getDisplayName treats as the signal to fall back to the raw name.
     */
    private int getMapNameResId() {
        switch ((int)id) {

            //Africa
            case 1: return Strings.pridetec_Africa;
            case 2: return Strings.pridetec_Algeria;
            case 3: return Strings.pridetec_Angola;
            case 4: return Strings.pridetec_Benin;
            case 5: return Strings.pridetec_Botswana;
            case 6: return Strings.pridetec_Burkina_Faso;
            case 7: return Strings.pridetec_Burundi;
            case 8: return Strings.pridetec_Cameroon;
            case 9: return Strings.pridetec_Cape_Verde;
            case 10: return Strings.pridetec_Central_African_Republic;
            case 11: return Strings.pridetec_Chad;
            case 12: return Strings.pridetec_Comoros;
            case 13: return Strings.pridetec_Cote_d_Ivoire;
            case 14: return Strings.pridetec_Democratic_Republic_of_the_Congo;
            case 15: return Strings.pridetec_Djibouti;
            case 16: return Strings.pridetec_Egypt;
            case 17: return Strings.pridetec_Equatorial_Guinea;
            case 18: return Strings.pridetec_Eritrea;
            case 19: return Strings.pridetec_Ethiopia;
            case 20: return Strings.pridetec_French_Southern_Territories;
            case 21: return Strings.pridetec_Gabon;
            case 22: return Strings.pridetec_Gambia;
            case 23: return Strings.pridetec_Ghana;
            case 24: return Strings.pridetec_Guinea;
            case 25: return Strings.pridetec_Guinea_Bissau;
            case 26: return Strings.pridetec_Kenya;
            case 27: return Strings.pridetec_Lesotho;
            case 28: return Strings.pridetec_Liberia;
            case 29: return Strings.pridetec_Libya;
            case 30: return Strings.pridetec_Madagascar;
            case 31: return Strings.pridetec_Malawi;
            case 32: return Strings.pridetec_Mali;
            case 33: return Strings.pridetec_Mauritania;
            case 34: return Strings.pridetec_Mauritius;
            case 35: return Strings.pridetec_Mayotte;
            case 36: return Strings.pridetec_Morocco;
            case 37: return Strings.pridetec_Mozambique;
            case 38: return Strings.pridetec_Namibia;
            case 39: return Strings.pridetec_Niger;
            case 40: return Strings.pridetec_Nigeria;
            case 41: return Strings.pridetec_Republic_of_Congo;
            case 42: return Strings.pridetec_Reunion;
            case 43: return Strings.pridetec_Rwanda;
            case 44: return Strings.pridetec_Saint_Helena;
            case 45: return Strings.pridetec_Sao_Tome_and_Principe;
            case 46: return Strings.pridetec_Senegal;
            case 47: return Strings.pridetec_Seychelles;
            case 48: return Strings.pridetec_Sierra_Leone;
            case 49: return Strings.pridetec_Somalia;
            case 50: return Strings.pridetec_South_Africa;
            case 51: return Strings.pridetec_Sudan;
            case 52: return Strings.pridetec_Swaziland;
            case 53: return Strings.pridetec_Tanzania;
            case 54: return Strings.pridetec_Togo;
            case 55: return Strings.pridetec_Tunisia;
            case 56: return Strings.pridetec_Uganda;
            case 57: return Strings.pridetec_Western_Sahara;
            case 58: return Strings.pridetec_Zambia;
            case 59: return Strings.pridetec_Zimbabwe;

            //Antarctica
            case 60: return Strings.pridetec_Antarctica;
            case 61: return Strings.pridetec_Antarctica;
            case 62: return Strings.pridetec_Bouvet_Island;
            case 63: return Strings.pridetec_Heard_Island_and_McDonald_Islands;
            case 64: return Strings.pridetec_South_Georgia_and_the_South_Sandwich_Islands;

            //Asia
            case 65: return Strings.pridetec_Asia;
            case 66: return Strings.pridetec_Afghanistan;
            case 67: return Strings.pridetec_Armenia;
            case 68: return Strings.pridetec_Azerbaijan;
            case 69: return Strings.pridetec_Bahrain;
            case 70: return Strings.pridetec_Bangladesh;
            case 71: return Strings.pridetec_Bhutan;
            case 72: return Strings.pridetec_British_Indian_Ocean_Territory;
            case 73: return Strings.pridetec_Brunei;
            case 74: return Strings.pridetec_Cambodia;
            case 75: return Strings.pridetec_China;
            case 76: return Strings.pridetec_Christmas_Island;
            case 77: return Strings.pridetec_Cocos_Islands;
            case 78: return Strings.pridetec_Cyprus;
            case 79: return Strings.pridetec_East_Timor;
            case 80: return Strings.pridetec_Georgia;
            case 81: return Strings.pridetec_Hong_Kong;
            case 82: return Strings.pridetec_India;
            case 83: return Strings.pridetec_Indonesia;
            case 84: return Strings.pridetec_Iran;
            case 85: return Strings.pridetec_Iraq;
            case 86: return Strings.pridetec_Israel;
            case 87: return Strings.pridetec_Japan;
            case 88: return Strings.pridetec_Jordan;
            case 89: return Strings.pridetec_Kazakhstan;
            case 90: return Strings.pridetec_Kuwait;
            case 91: return Strings.pridetec_Kyrgyzstan;
            case 92: return Strings.pridetec_Laos;
            case 93: return Strings.pridetec_Lebanon;
            case 94: return Strings.pridetec_Macao;
            case 95: return Strings.pridetec_Malaysia;
            case 96: return Strings.pridetec_Maldives;
            case 97: return Strings.pridetec_Mongolia;
            case 98: return Strings.pridetec_Myanmar;
            case 99: return Strings.pridetec_Nepal;
            case 100: return Strings.pridetec_North_Korea;
            case 101: return Strings.pridetec_Oman;
            case 102: return Strings.pridetec_Pakistan;
            case 103: return Strings.pridetec_Palestina;
            case 104: return Strings.pridetec_Paracel_Islands;
            case 105: return Strings.pridetec_Philippines;
            case 106: return Strings.pridetec_Qatar;
            case 107: return Strings.pridetec_Saudi_Arabia;
            case 108: return Strings.pridetec_Singapore;
            case 109: return Strings.pridetec_South_Korea;
            case 110: return Strings.pridetec_Spratly_islands;
            case 111: return Strings.pridetec_Sri_Lanka;
            case 112: return Strings.pridetec_Syria;
            case 113: return Strings.pridetec_Taiwan;
            case 114: return Strings.pridetec_Tajikistan;
            case 115: return Strings.pridetec_Thailand;
            case 116: return Strings.pridetec_Turkey;
            case 117: return Strings.pridetec_Turkmenistan;
            case 118: return Strings.pridetec_United_Arab_Emirates;
            case 119: return Strings.pridetec_Uzbekistan;
            case 120: return Strings.pridetec_Vietnam;
            case 121: return Strings.pridetec_Yemen;

            //Europe
            case 122: return Strings.pridetec_Europe;
            case 123: return Strings.pridetec_Albania;
            case 124: return Strings.pridetec_Andorra;
            case 125: return Strings.pridetec_Austria;
            case 126: return Strings.pridetec_Belarus;
            case 127: return Strings.pridetec_Belgium;
            case 128: return Strings.pridetec_Bosnia_and_Herzegovina;
            case 129: return Strings.pridetec_Bulgaria;
            case 130: return Strings.pridetec_Croatia;
            case 131: return Strings.pridetec_Czech_Republic;
            case 132: return Strings.pridetec_Denmark;
            case 133: return Strings.pridetec_Estonia;
            case 134: return Strings.pridetec_Faroe_Islands;
            case 135: return Strings.pridetec_Finland;
            case 136: return Strings.pridetec_France;
            case 137: return Strings.pridetec_Germany;
            case 138: return Strings.pridetec_Gibraltar;
            case 139: return Strings.pridetec_Greece;
            case 140: return Strings.pridetec_Guernsey;
            case 141: return Strings.pridetec_Hungary;
            case 142: return Strings.pridetec_Iceland;
            case 143: return Strings.pridetec_Ireland;
            case 144: return Strings.pridetec_Isle_of_Man;
            case 145: return Strings.pridetec_Italy;
            case 146: return Strings.pridetec_Jersey;
            case 147: return Strings.pridetec_Latvia;
            case 148: return Strings.pridetec_Liechtenstein;
            case 149: return Strings.pridetec_Lithuania;
            case 150: return Strings.pridetec_Luxembourg;
            case 151: return Strings.pridetec_Macedonia;
            case 152: return Strings.pridetec_Malta;
            case 153: return Strings.pridetec_Moldova;
            case 154: return Strings.pridetec_Monaco;
            case 155: return Strings.pridetec_Montenegro;
            case 156: return Strings.pridetec_Netherlands;
            case 157: return Strings.pridetec_Norway;
            case 158: return Strings.pridetec_Poland;
            case 159: return Strings.pridetec_Portugal;
            case 160: return Strings.pridetec_Romania;
            case 161: return Strings.pridetec_Russia;
            case 162: return Strings.pridetec_San_Marino;
            case 163: return Strings.pridetec_Serbia;
            case 164: return Strings.pridetec_Slovakia;
            case 165: return Strings.pridetec_Slovenia;
            case 166: return Strings.pridetec_Spain;
            case 167: return Strings.pridetec_Svalbard_and_Jan_Mayen;
            case 168: return Strings.pridetec_Sweden;
            case 169: return Strings.pridetec_Switzerland;
            case 170: return Strings.pridetec_Ukraine;
            case 171: return Strings.pridetec_United_Kingdom;
            case 172: return Strings.pridetec_Vatican_City;
            case 173: return Strings.pridetec_Aland;

            //North America
            case 174: return Strings.pridetec_North_America;
            case 175: return Strings.pridetec_Anguilla;
            case 176: return Strings.pridetec_Antigua_and_Barbuda;
            case 177: return Strings.pridetec_Bahamas;
            case 178: return Strings.pridetec_Barbados;
            case 179: return Strings.pridetec_Belize;
            case 180: return Strings.pridetec_Bermuda;
            case 181: return Strings.pridetec_British_Virgin_Islands;
            case 182: return Strings.pridetec_Canada;
            case 183: return Strings.pridetec_Cayman_Islands;
            case 184: return Strings.pridetec_Costa_Rica;
            case 185: return Strings.pridetec_Cuba;
            case 186: return Strings.pridetec_Dominica;
            case 187: return Strings.pridetec_Dominican_Republic;
            case 188: return Strings.pridetec_El_Salvador;
            case 189: return Strings.pridetec_Greenland;
            case 190: return Strings.pridetec_Grenada;
            case 191: return Strings.pridetec_Guadeloupe;
            case 192: return Strings.pridetec_Guatemala;
            case 193: return Strings.pridetec_Haiti;
            case 194: return Strings.pridetec_Honduras;
            case 195: return Strings.pridetec_Jamaica;
            case 196: return Strings.pridetec_Martinique;
            case 197: return Strings.pridetec_Mexico;
            case 198: return Strings.pridetec_Montserrat;
            case 199: return Strings.pridetec_Nicaragua;
            case 200: return Strings.pridetec_Panama;
            case 201: return Strings.pridetec_Puerto_Rico;
            case 202: return Strings.pridetec_Saint_Kitts_and_Nevis;
            case 203: return Strings.pridetec_Saint_Lucia;
            case 204: return Strings.pridetec_Saint_Vincent_and_the_Grenadines;
            case 205: return Strings.pridetec_Saint_Barthelemy;
            case 206: return Strings.pridetec_Saint_Martin;
            case 207: return Strings.pridetec_Sint_Maarten;
            case 208: return Strings.pridetec_Turks_and_Caicos_Islands;
            case 209: return Strings.pridetec_United_States;
            case 210: return Strings.pridetec_Alabama;
            case 211: return Strings.pridetec_Alaska;
            case 212: return Strings.pridetec_American_Samoa;
            case 213: return Strings.pridetec_Arizona;
            case 214: return Strings.pridetec_Arkansas;
            case 215: return Strings.pridetec_California;
            case 216: return Strings.pridetec_Colorado;
            case 217: return Strings.pridetec_Commonwealth_of_the_Northern_Mariana_Islands;
            case 218: return Strings.pridetec_Connecticut;
            case 219: return Strings.pridetec_Delaware;
            case 220: return Strings.pridetec_District_of_Columbia;
            case 221: return Strings.pridetec_Florida;
            case 222: return Strings.pridetec_Georgia;
            case 223: return Strings.pridetec_Guam;
            case 224: return Strings.pridetec_Hawaii;
            case 225: return Strings.pridetec_Idaho;
            case 226: return Strings.pridetec_Illinois;
            case 227: return Strings.pridetec_Indiana;
            case 228: return Strings.pridetec_Iowa;
            case 229: return Strings.pridetec_Kansas;
            case 230: return Strings.pridetec_Kentucky;
            case 231: return Strings.pridetec_Louisiana;
            case 232: return Strings.pridetec_Maine;
            case 233: return Strings.pridetec_Maryland;
            case 234: return Strings.pridetec_Massachusetts;
            case 235: return Strings.pridetec_Michigan;
            case 236: return Strings.pridetec_Minnesota;
            case 237: return Strings.pridetec_Mississippi;
            case 238: return Strings.pridetec_Missouri;
            case 239: return Strings.pridetec_Montana;
            case 240: return Strings.pridetec_Nebraska;
            case 241: return Strings.pridetec_Nevada;
            case 242: return Strings.pridetec_New_Hampshire;
            case 243: return Strings.pridetec_New_Jersey;
            case 244: return Strings.pridetec_New_Mexico;
            case 245: return Strings.pridetec_New_York;
            case 246: return Strings.pridetec_North_Carolina;
            case 247: return Strings.pridetec_North_Dakota;
            case 248: return Strings.pridetec_Ohio;
            case 249: return Strings.pridetec_Oklahoma;
            case 250: return Strings.pridetec_Oregon;
            case 251: return Strings.pridetec_Pennsylvania;
            case 252: return Strings.pridetec_Puerto_Rico;
            case 253: return Strings.pridetec_Rhode_Island;
            case 254: return Strings.pridetec_South_Carolina;
            case 255: return Strings.pridetec_South_Dakota;
            case 256: return Strings.pridetec_Tennessee;
            case 257: return Strings.pridetec_Texas;
            case 258: return Strings.pridetec_United_States_Virgin_Islands;
            case 259: return Strings.pridetec_Utah;
            case 260: return Strings.pridetec_Vermont;
            case 261: return Strings.pridetec_Virginia;
            case 262: return Strings.pridetec_Washington;
            case 263: return Strings.pridetec_West_Virginia;
            case 264: return Strings.pridetec_Wisconsin;
            case 265: return Strings.pridetec_Wyoming;
            case 266: return Strings.pridetec_Virgin_Islands_US;

            //Oceania
            case 267: return Strings.pridetec_Oceania;
            case 268: return Strings.pridetec_American_Samoa;
            case 269: return Strings.pridetec_Australia;
            case 270: return Strings.pridetec_Cook_Islands;
            case 271: return Strings.pridetec_Fiji;
            case 272: return Strings.pridetec_French_Polynesia;
            case 273: return Strings.pridetec_Guam;
            case 274: return Strings.pridetec_Kiribati;
            case 275: return Strings.pridetec_Marshall_Islands;
            case 276: return Strings.pridetec_Micronesia;
            case 277: return Strings.pridetec_Nauru;
            case 278: return Strings.pridetec_New_Caledonia;
            case 279: return Strings.pridetec_New_Zealand;
            case 280: return Strings.pridetec_Niue;
            case 281: return Strings.pridetec_Norfolk_Island;
            case 282: return Strings.pridetec_Northern_Mariana_Islands;
            case 283: return Strings.pridetec_Palau;
            case 284: return Strings.pridetec_Papua_New_Guinea;
            case 285: return Strings.pridetec_Pitcairn_Islands;
            case 286: return Strings.pridetec_Samoa;
            case 287: return Strings.pridetec_Solomon_Islands;
            case 288: return Strings.pridetec_Tokelau;
            case 289: return Strings.pridetec_Tonga;
            case 290: return Strings.pridetec_Tuvalu;
            case 291: return Strings.pridetec_United_States_Minor_Outlying_Islands;
            case 292: return Strings.pridetec_Vanuatu;
            case 293: return Strings.pridetec_Wallis_and_Futuna;

            //South America
            case 294: return Strings.pridetec_South_America;
            case 295: return Strings.pridetec_Argentina;
            case 296: return Strings.pridetec_Aruba;
            case 297: return Strings.pridetec_Bolivia;
            case 298: return Strings.pridetec_Bonaire;
            case 299: return Strings.pridetec_Brazil;
            case 300: return Strings.pridetec_Chile;
            case 301: return Strings.pridetec_Clipperton_Island;
            case 302: return Strings.pridetec_Colombia;
            case 303: return Strings.pridetec_Curacao;
            case 304: return Strings.pridetec_Ecuador;
            case 305: return Strings.pridetec_Falkland_Islands;
            case 306: return Strings.pridetec_French_Guiana;
            case 307: return Strings.pridetec_Guyana;
            case 308: return Strings.pridetec_Paraguay;
            case 309: return Strings.pridetec_Peru;
            case 310: return Strings.pridetec_Saint_Pierre_and_Miquelon;
            case 311: return Strings.pridetec_Suriname;
            case 312: return Strings.pridetec_Trinidad_and_Tobago;
            case 313: return Strings.pridetec_Uruguay;
            case 314: return Strings.pridetec_Venezuela;

            //parts
            case 315: return Strings.pridetec_Alsace;
            case 316: return Strings.pridetec_Aquitaine;
            case 317: return Strings.pridetec_Auvergne;
            case 318: return Strings.pridetec_Ile_de_France;
            case 319: return Strings.pridetec_Basse_Normandie;
            case 320: return Strings.pridetec_Bourgogne;
            case 321: return Strings.pridetec_Bretagne;
            case 322: return Strings.pridetec_Centre;
            case 323: return Strings.pridetec_Champagne_Ardenne;
            case 324: return Strings.pridetec_Corse;
            case 325: return Strings.pridetec_Franche_Comte;
            case 326: return Strings.pridetec_Haute_Normandie;
            case 327: return Strings.pridetec_Languedoc_Roussillon;
            case 328: return Strings.pridetec_Limousin;
            case 329: return Strings.pridetec_Lorraine;
            case 330: return Strings.pridetec_Midi_Pyrenees;
            case 331: return Strings.pridetec_Nord_Pas_de_Calais;
            case 332: return Strings.pridetec_Pays_de_la_Loire;
            case 333: return Strings.pridetec_Picardie;
            case 334: return Strings.pridetec_Poitou_Charentes;
            case 335: return Strings.pridetec_Provence_Alpes_Cote_d_Azur;
            case 336: return Strings.pridetec_Rhone_Alpes;
            case 337: return Strings.pridetec_Baden_Wurttemberg;
            case 338: return Strings.pridetec_Bavaria;
            case 339: return Strings.pridetec_Berlin;
            case 340: return Strings.pridetec_Brandenburg;
            case 341: return Strings.pridetec_Bremen;
            case 342: return Strings.pridetec_Hamburg;
            case 343: return Strings.pridetec_Hesse;
            case 344: return Strings.pridetec_Lower_Saxony;
            case 345: return Strings.pridetec_Mecklenburg_Vorpommern;
            case 346: return Strings.pridetec_North_Rhine_Westphalia;
            case 347: return Strings.pridetec_Rhineland_Palatinate;
            case 348: return Strings.pridetec_Saarland;
            case 349: return Strings.pridetec_Saxony;
            case 350: return Strings.pridetec_Saxony_Anhalt;
            case 351: return Strings.pridetec_Schleswig_Holstein;
            case 352: return Strings.pridetec_Thuringia;
            case 353: return Strings.pridetec_England;
            case 354: return Strings.pridetec_Northern_Ireland;
            case 355: return Strings.pridetec_Scotland;
            case 356: return Strings.pridetec_Wales;
            case 357: return Strings.pridetec_Chubu_Region;
            case 358: return Strings.pridetec_Chugoku_Region;
            case 359: return Strings.pridetec_Hokkaido_Region;
            case 360: return Strings.pridetec_Kanto;
            case 361: return Strings.pridetec_Kinki_Region;
            case 362: return Strings.pridetec_Kyushu_Region;
            case 363: return Strings.pridetec_Shikoku_Region;
            case 364: return Strings.pridetec_Tohoku;
            case 365: return Strings.pridetec_Auvergne_Rhone_Alpes;
            case 366: return Strings.pridetec_Bourgogne_Franche_Comte;
            case 367: return Strings.pridetec_Grand_Est;
            case 368: return Strings.pridetec_Hauts_de_France;
            case 369: return Strings.pridetec_Normandy;
            case 370: return Strings.pridetec_Nouvelle_Aquitaine;
            case 371: return Strings.pridetec_Occitanie;

        }


        return Strings.UNKNOWN;
    }


    /**
     * Recomputes the whole subtree: each sub-pack's count is reset and rebuilt before being added,
     * so calling this on the root refreshes every node. The reset to zero keeps repeated calls
     * from accumulating. The total is the sum of the sub-pack totals plus the tile count of each
     * own tile set, so a tile listed in two sets is counted twice. Example: sub-packs with 10 and
     * 5 tiles and one own set of 3 tiles give 18.
     */
    private static void computeMapTileCountOf(@NonNull TilePack pack) {
        pack.mapTileCount = 0;

        final int subPackCount = pack.subPacks.size();
        for(int i=0; i < subPackCount; i++) {
            final TilePack subPack = pack.subPacks.getNonNullAt(i);

            // The child must be computed before its value is added, or a stale or zero count would
            // be summed.
            TilePack.computeMapTileCountOf(subPack);
            pack.mapTileCount += subPack.mapTileCount;
        }

        final int tileSetCount = pack.tileSets.size();
        for(int i=0; i < tileSetCount; i++) {
            final TileSet tileSet = pack.tileSets.getNonNullAt(i);
            pack.mapTileCount += tileSet.getTiles().size();
        }
    }

    public void computeMapTileCount() {
        computeMapTileCountOf(this);
    }

    /**
     * Same recursion and reset as computeMapTileCountOf, but counts routing coordinates instead of
     * tiles.
     */
    private static void computeRoutingTileCountOf(@NonNull TilePack pack) {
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
            final Set<Integer> routingCoordinates = tileSet.getRoutingCoordinates();

            // A tile set without routing coordinates contributes zero.
            if(routingCoordinates != null)
                pack.routingTileCount += routingCoordinates.size();
        }
    }

    public void computeRoutingTileCount() {
        computeRoutingTileCountOf(this);
    }


    /**
     * Builds one pack and, through parseSubPacks, its whole subtree. "name", "size" and "id" are
     * required, and a missing one throws JSONException. "routing_size", "sub_packs" and
     * "tile_sets" are optional and default to 0 or an empty list.
     */
    @NonNull private static TilePack fromJson(@NonNull JSONObject rootPack, @Nullable SparseIntArray packVersions) throws JSONException {
        final String packName = rootPack.getString("name");
        final long packSize = rootPack.getLong("size");
        final long packRoutingSize = rootPack.has("routing_size") ? rootPack.getLong("routing_size") : 0;
        final int packId = rootPack.getInt("id");

        // Always non-null by the end of this block, as the constructor requires.
        List<TilePack> subPacks = null;
        {
            if(rootPack.has("sub_packs")) {
                final JSONArray subPacksArray = rootPack.getJSONArray("sub_packs");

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

        // Versions start at 1. SparseIntArray.get returns 0 for an absent key, so both a missing
        // entry and a stored value of zero or below fall back to 1. With no version map, every
        // pack gets 1.
        int packVersionResult = 1;

        if(packVersions != null) {
            final int defaultValue = packVersionResult;

            packVersionResult = packVersions.get(packId);
            if(packVersionResult <= 0)
                packVersionResult = defaultValue;
        }

        // Counts are computed after construction. Sub-packs already did this in their own
        // fromJson, and the parent's call recomputes them once more on the way up.
        final TilePack pack = new TilePack(packId, packName, packSize, packRoutingSize, subPacks, tileSets, packVersionResult);
        pack.computeMapTileCount();
        pack.computeRoutingTileCount();
        return pack;
    }


    /**
     * Parses each array element as a pack in array order and passes the same version map down to
     * every level. An element that is not an object makes getJSONObject throw, which aborts the
     * whole parse.
     */
    @NonNull public static List<TilePack> parseSubPacks(@NonNull JSONArray root, @Nullable SparseIntArray packVersions) throws JSONException {
        List<TilePack> list = new ArrayList<>();

        final int rootCount = root.length();
        for(int i=0; i < rootCount; i++) {
            final JSONObject jResult = root.getJSONObject(i);

            if(jResult != null) {
                final TilePack result = TilePack.fromJson(jResult, packVersions);
                list.add(result);
            }
        }

        return list;
    }

    /**
     * Returns the smallest distance to any own tile set first and the mean distance second;
     * sub-packs are not considered. Example: tile sets at distances 2 and 4 give (2.0, 3.0).
     */
    @NonNull
    public Pair2<Double, Double> measureDistance(@NonNull LocationSample sample) {
        // An id of -1 short-circuits to (0, 0) without looking at tile sets.
        if(id == -1L) {
            return new Pair2<>(0.0, 0.0);
        }
        
        GeoLocation geoLocation = new GeoLocation(sample.getLatDeg(), sample.getLonDeg());

        double min = Double.MAX_VALUE;
        double mediumSqrdDist = 0;

        final int tileSetCount = tileSets.size();
        // With no tile sets the minimum stays Double.MAX_VALUE, so any real distance compares
        // smaller, and the mean is reported as 0.
        if(tileSetCount <= 0)
            return new Pair2<>(min, 0.0);

        for(int i = 0; i < tileSetCount; i++) {
            final TileSet tileSet = tileSets.getAt(i);

            if(tileSet != null) {
                mediumSqrdDist += tileSet.distanceTo(geoLocation);
                min = Math.min(min, tileSet.distanceTo(geoLocation));
            }
        }

        // The divisor counts every slot, including null entries skipped above, so nulls pull the
        // mean toward zero.
        mediumSqrdDist /= tileSetCount;

        return new Pair2<>(min, mediumSqrdDist);
    }

    /**
     * Replaces the version set at parse time; sizes and counts are untouched.
     */
    public void setVersion(int packVersion) {
        this.version = packVersion;
    }
}
