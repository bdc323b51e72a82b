/*
 * Describes each supported activity sharing destination as an enum constant that carries a numeric
 * code and a display rank. Per-constant switches map each site to its key string, client factory,
 * auth mode, addresses, icon and label resources, capability flags and device cloud-service
 * counterpart. A static block indexes the constants by code so that fromCode can turn a stored
 * number back into a constant, and it rejects duplicate codes when the class loads. A process-wide
 * volatile allow-list, set by setEnabledSites, gates isAvailable, supportsFileUpload and
 * isExportable, and through them isShareable; while the list is null, no site is filtered out.
 * Every switch ends in a default that reports through Log2 and returns a fallback, which is
 * reached only when a constant has no case.
 */
package com.ralrevio.support.share;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.AnyThread;

import app.log.Log2;
import app.bolt.transfer.BoltDeviceService;
import com.ralrevio.boltcompanion.R;
import app.config2.StdCfgManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Set;

/**
 * The activity sharing sites.
 *
 * See {@link ShareSiteClient}, created by {@link #createShareTarget(Context)}.
 */
public enum ShareSite {
    /**
     * Each constant passes (code, order). The code is the numeric identity that fromCode looks up,
     * and it must be unique across constants. The order only ranks the site in sortedByOrder,
     * lower first; ranks are spaced apart, for example STRAVA at 1 and RIDEWITHGPS at 3.
     */
    STRAVA(8, 1),
    RIDEWITHGPS(11, 3),
    TRAININGPEAKS2(14, 5),
    TRAINERROAD(35, 7),
    KOMOOT(18, 10),
    SINGLETRACKS(32, 11),
    MTBPROJECT(33, 13),
    TODAYSPLAN(12, 15),
    TODAYSPLANWORLDTOUR(38, 17),
    FINALSURGE(31, 19),
    BESTBIKESPLIT(16, 21),
    POWERTRAXX(26, 23),
    PIONEERCYCLOSPHERE(34, 25),
    RUNKEEPER(7, 27),
    CYCLINGANALYTICS(25, 29),
    /**
     * These two are listed out of rank order: SPECIALIZED (9) and RELIVE (8) sort before KOMOOT
     * (10) even though they are declared later, so declaration order says nothing about display
     * order.
     */
    SPECIALIZED(36, 9),
    RELIVE(37, 8),
    WEB4TRAINER(27, 31),
    SPORTTRACKS(17, 33),
    MYFITNESSPAL(4, 35),
    MAPMYFITNESS2(3, 37),
    MAPMYTRACKS(29, 39),
    TWOPEAK(28, 41),
    XERT(30, 43),
    TWITTER(22, 45),
    GOOGLEFIT(23, 47),
    DROPBOX(15, 49),
    /**
     * WAHOOCLOUD has rank 99, above every other order value, so sortedByOrder always puts it last.
     */
    WAHOOCLOUD(21, 99),
    /**
     * The semicolon ends the constant list; it is required because fields and methods follow.
     */
    ;

    /**
     * This is one array shared by all callers. sortedByOrder calls values() again to get its own
     * copy instead of sorting this shared instance.
     */
    @NonNull
    public static final ShareSite[] VALUES = values();

    /**
     * Optional allow-list: null means no restriction; otherwise a site outside the set reports
     * false from isAvailable, supportsFileUpload and isExportable. The field is volatile so that a
     * set published by setEnabledSites on one thread is seen by readers on other threads.
     */
    @Nullable
    private static volatile Set<ShareSite> enabledSites = null;

    /**
     * Unique per constant, which the static block checks, and used as the key in sitesByCode.
     */
    private final int code;

    /**
     * Sort key used only by sortedByOrder; smaller values come first.
     */
    private int order;

    /**
     * Reverse index from code to constant, filled once in the static block. This declaration must
     * stay above that block: static initializers run in text order, so moving it below would leave
     * it null when the loop runs.
     */
    private static @NonNull SparseArray<ShareSite> sitesByCode = new SparseArray<>();

    static {
        // Iterates the cached VALUES, which is why VALUES must also be declared above this block.
        for (ShareSite site : VALUES) {
            // indexOfKey returns a negative number when the key is absent, so a non-negative
            // result means an earlier constant already claimed this code. Throwing here makes
            // class initialization fail, so a duplicate shows up on the first use of ShareSite
            // instead of put silently overwriting the earlier entry.
            if (sitesByCode.indexOfKey(site.code) >= 0) {
                throw new AssertionError("Non unique code " + site.code);
            }
            sitesByCode.put(site.code, site);
        }
    }

    ShareSite(int code, int order) {
        this.code = code;
        this.order = order;
    }

    /**
     * @return the site that corresponds with the code or null
     */
    @Nullable
    public static ShareSite fromCode(int code) {
        // SparseArray.get yields null for an unknown code. For example, fromCode(8) gives STRAVA,
        // while fromCode(1) gives null, because 1 is STRAVA's order, not its code.
        return sitesByCode.get(code);
    }

    /**
     * @return an array of all the share sites in order of how they should appear.
     */
    @AnyThread
    @NonNull
    public static ShareSite[] sortedByOrder() {
        // values() returns a fresh array on each call, so sorting it leaves VALUES and declaration
        // order untouched, and each caller gets its own copy.
        final ShareSite[] sites = values();
        // Arrays.sort on objects is stable, though ties never occur because all order values are
        // distinct.
        Arrays.sort(sites, new Comparator<ShareSite>() {
            @Override
            public int compare(@NonNull ShareSite lhs, @NonNull ShareSite rhs) {
                // Subtraction is enough because order values are small positive ints, so the
                // difference cannot overflow. For example, STRAVA(1) against TRAININGPEAKS2(5)
                // gives -4, which places STRAVA first. The result starts STRAVA, RIDEWITHGPS,
                // TRAININGPEAKS2, TRAINERROAD, RELIVE, SPECIALIZED, KOMOOT and ends with
                // WAHOOCLOUD.
                return lhs.order - rhs.order;
            }
        });
        return sites;
    }

    /**
     * Enable the following sites only.
     */
    public static void setEnabledSites(@NonNull ShareSite... sites) {
        // A fresh EnumSet is filled first and only then assigned, so readers see either the old
        // set or the complete new one, never a half-filled set. Duplicate arguments collapse to
        // one entry. A call with no arguments yields an empty set, which makes every site fail the
        // enabled check.
        final Set<ShareSite> newSites = EnumSet.noneOf(ShareSite.class);
        Collections.addAll(newSites, sites);
        enabledSites = newSites;
    }

    /**
     * @return the key name of the given {@link ShareSite}.
     */
    @NonNull
    public static String getKeyName(@NonNull ShareSite site) {
        // Each key is a string literal equal to the constant's current identifier. Renaming a
        // constant does not change its key unless the literal is edited too, and a constant added
        // without a case here falls to the default.
        switch (site) {
            case BESTBIKESPLIT:
                return "BESTBIKESPLIT";
            case CYCLINGANALYTICS:
                return "CYCLINGANALYTICS";
            case DROPBOX:
                return "DROPBOX";
            case KOMOOT:
                return "KOMOOT";
            case SINGLETRACKS:
                return "SINGLETRACKS";
            case MTBPROJECT:
                return "MTBPROJECT";
            case MYFITNESSPAL:
                return "MYFITNESSPAL";
            case POWERTRAXX:
                return "POWERTRAXX";
            case RUNKEEPER:
                return "RUNKEEPER";
            case SPORTTRACKS:
                return "SPORTTRACKS";
            case STRAVA:
                return "STRAVA";
            case TODAYSPLAN:
                return "TODAYSPLAN";
            case TODAYSPLANWORLDTOUR:
                return "TODAYSPLANWORLDTOUR";
            case TRAININGPEAKS2:
                return "TRAININGPEAKS2";
            case MAPMYFITNESS2:
                return "MAPMYFITNESS2";
            case WAHOOCLOUD:
                return "WAHOOCLOUD";
            case RIDEWITHGPS:
                return "RIDEWITHGPS";
            case TWITTER:
                return "TWITTER";
            case TWOPEAK:
                return "TWOPEAK";
            case GOOGLEFIT:
                return "GOOGLEFIT";
            case SPECIALIZED:
                return "SPECIALIZED";
            case RELIVE:
                return "RELIVE";
            case WEB4TRAINER:
                return "WEB4TRAINER";
            case MAPMYTRACKS:
                return "MAPMYTRACKS";
            case XERT:
                return "XERT";
            case FINALSURGE:
                return "FINALSURGE";
            case PIONEERCYCLOSPHERE:
                return "PIONEERCYCLOSPHERE";
            case TRAINERROAD:
                return "TRAINERROAD";
            default:
                // Reached only for a constant with no case above; it reports the constant and
                // returns an empty key instead of throwing.
                Log2.reportAssertion(site);
                return "";
        }
    }

    /**
     * Factory method to create a {@link ShareSiteClient} for this {@link ShareSite}.
     */
    @AnyThread
    @NonNull
    public ShareSiteClient createShareTarget(@NonNull Context context) {
        // A new client is constructed on each call and given the passed Context; nothing is cached
        // here, so two calls return two separate objects.
        switch (this) {
            case BESTBIKESPLIT:
                return new BestBikeSplitShare(context);
            case CYCLINGANALYTICS:
                return new CyclingAnalyticsShareSite(context);
            case DROPBOX:
                return new DropboxShare(context);
            case KOMOOT:
                return new KomootClient(context);
            case SINGLETRACKS:
                return new SingleTracksClient(context);
            case MTBPROJECT:
                return new MtbProjectClient(context);
            case MYFITNESSPAL:
                return new MyFitnessPalClient(context);
            case POWERTRAXX:
                return new PowerTraxxClient(context);
            case RUNKEEPER:
                return new RunKeeperClient(context);
            case SPORTTRACKS:
                return new SportTracksClient(context);
            case STRAVA:
                return new StravaClient(context);
            case TODAYSPLAN:
                return new TodaysPlanClient(context);
            case TODAYSPLANWORLDTOUR:
                return new TodaysPlanWorldTourClient(context);
            case TRAININGPEAKS2:
                return new TrainingPeaksClient(context);
            case MAPMYFITNESS2:
                return new MapMyFitnessClient(context);
            case WAHOOCLOUD:
                return new WahooCloudClient(context);
            case RIDEWITHGPS:
                return new RideWithGpsClient(context);
            case TWITTER:
                return new TwitterShare(context);
            case TWOPEAK:
                return new TwoPeakUploader(context);
            case GOOGLEFIT:
                return new GoogleFitClient(context);
            case SPECIALIZED:
                return new SpecializedClient(context);
            case RELIVE:
                return new ReliveClient(context);
            case WEB4TRAINER:
                return new Web4TrainerClient(context);
            case MAPMYTRACKS:
                return new MapMyTracksClient(context);
            case XERT:
                return new XertShareSite(context);
            case FINALSURGE:
                return new FinalSurgeClient(context);
            case PIONEERCYCLOSPHERE:
                return new PioneerCycloSphereClient(context);
            case TRAINERROAD:
                return new TrainerRoadClient(context);
            default:
                // Fallback for an uncovered constant: reports the name and still returns a STRAVA
                // client, so callers always get a non-null object.
                Log2.reportAssertion(name());
                return new StravaClient(context);
        }
    }

    /**
     * @return the {@link AuthMode} used by this {@link ShareSite}.
     */
    @NonNull
    public AuthMode getAuthType() {
        // Sites are grouped by credential flow. Most use OAUTH; SINGLETRACKS, WAHOOCLOUD and
        // RIDEWITHGPS use USERNAME_PASSWORD; TWITTER, GOOGLEFIT and WEB4TRAINER each get their own
        // mode.
        switch (this) {
            case BESTBIKESPLIT:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case KOMOOT:
            case MTBPROJECT:
            case MYFITNESSPAL:
            case POWERTRAXX:
            case RUNKEEPER:
            case SPORTTRACKS:
            case STRAVA:
            case TODAYSPLAN:
            case TODAYSPLANWORLDTOUR:
            case TRAININGPEAKS2:
            case MAPMYFITNESS2:
            case TWOPEAK:
            case SPECIALIZED:
            case RELIVE:
            case MAPMYTRACKS:
            case XERT:
            case FINALSURGE:
            case PIONEERCYCLOSPHERE:
            case TRAINERROAD:
                return AuthMode.OAUTH;
            case SINGLETRACKS:
            case WAHOOCLOUD:
            case RIDEWITHGPS:
                return AuthMode.USERNAME_PASSWORD;
            case TWITTER:
                return AuthMode.TWITTER;
            case GOOGLEFIT:
                return AuthMode.GOOGLEFIT;
            case WEB4TRAINER:
                return AuthMode.USERNAME_PASSWORD_ACCESSTOKEN;
            default:
                // An uncovered constant is reported and falls back to OAUTH.
                Log2.reportAssertion(name());
                return AuthMode.OAUTH;
        }
    }

    /**
     * @return the unique code that represents this {@link ShareSite}.
     */
    public int getCode() {
        return code;
    }

    /**
     * @return the web url of this {@link ShareSite}.
     */
    @NonNull
    public String getBaseUrl() {
        // Returns one fixed address per constant; for some sites it is a login page rather than a
        // home page. getActivityUrl reuses it for sites that have no per-activity address.
        switch (this) {
            case BESTBIKESPLIT:
                return "https://www.bestbikesplit.com/";
            case CYCLINGANALYTICS:
                return "https://www.cyclinganalytics.com";
            case DROPBOX:
                return "https://www.dropbox.com/";
            case KOMOOT:
                return "https://en.komoot.de/";
            case SINGLETRACKS:
                return "https://www.singletracks.com/";
            case MTBPROJECT:
                return "https://www.mtbproject.com";
            case MYFITNESSPAL:
                return "http://www.myfitnesspal.com/";
            case POWERTRAXX:
                return "https://www.powertraxx.de";
            case RUNKEEPER:
                return "https://runkeeper.com/";
            case SPORTTRACKS:
                return "https://sporttracks.mobi/login";
            case STRAVA:
                return "https://www.strava.com/login";
            case TODAYSPLAN:
                return "https://www.todaysplan.com.au/";
            case TODAYSPLANWORLDTOUR:
                return "https://wt.todaysplan.com.au/";
            case TRAININGPEAKS2:
                return "https://app.trainingpeaks.com/";
            case MAPMYFITNESS2:
                return "http://www.mapmyfitness.com";
            case WAHOOCLOUD:
                return "http://www.vendor.example/";
            case RIDEWITHGPS:
                return "https://ridewithgps.com/";
            case TWITTER:
                return "https://twitter.com";
            case TWOPEAK:
                return "https://2peak.com";
            case GOOGLEFIT:
                return "https://www.google.com/fit/";
            case SPECIALIZED:
                return "https://ride.specialized.com/";
            case RELIVE:
                return "https://www.relive.cc";
            case WEB4TRAINER:
                return "https://www.web4trainer.com/";
            case MAPMYTRACKS:
                return "http://www.mapmytracks.com/";
            case XERT:
                return "https://www.xertonline.com/";
            case FINALSURGE:
                return "https://www.finalsurge.com/";
            case PIONEERCYCLOSPHERE:
                return "https://cyclo-sphere.com";
            case TRAINERROAD:
                return "https://www.trainerroad.com";
            default:
                // Fallback for an uncovered constant: reports it and returns the same address that
                // WAHOOCLOUD uses.
                Log2.reportAssertion(this);
                return "http://www.vendor.example/";
        }
    }

    /**
     * Returns a drawable resource id per site; an uncovered constant is reported and falls back to
     * the STRAVA icon.
     */
    public int getIconRes() {
        switch (this) {
            case BESTBIKESPLIT:
                return R.drawable.ic_share_bestbikesplit;
            case CYCLINGANALYTICS:
                return R.drawable.ic_share_cyclinganalytics;
            case DROPBOX:
                return R.drawable.ic_share_dropbox;
            case KOMOOT:
                return R.drawable.ic_share_komoot;
            case SINGLETRACKS:
                return R.drawable.ic_share_singletracks;
            case MTBPROJECT:
                return R.drawable.ic_share_mtb;
            case MYFITNESSPAL:
                return R.drawable.ic_share_myfitnesspal;
            case POWERTRAXX:
                return R.drawable.ic_share_powertraxx;
            case RUNKEEPER:
                return R.drawable.ic_share_runkeeper;
            case SPORTTRACKS:
                return R.drawable.ic_share_sporttracks;
            case STRAVA:
                return R.drawable.ic_share_strava;
            case TODAYSPLAN:
                return R.drawable.ic_share_todaysplan;
            case TODAYSPLANWORLDTOUR:
                return R.drawable.ic_share_todaysplan_worldtour;
            case TRAININGPEAKS2:
                return R.drawable.ic_share_trainingpeaks;
            case MAPMYFITNESS2:
                return R.drawable.ic_share_mapmyfitness2;
            case WAHOOCLOUD:
                return R.drawable.ic_share_wahoo;
            case RIDEWITHGPS:
                return R.drawable.ic_share_ridewithgps;
            case TWITTER:
                return R.drawable.ic_share_twitter;
            case TWOPEAK:
                return R.drawable.ic_share_twopeak;
            case GOOGLEFIT:
                return R.drawable.ic_share_googlefit;
            case SPECIALIZED:
                return R.drawable.ic_share_specialized;
            case RELIVE:
                return R.drawable.ic_share_relive;
            case WEB4TRAINER:
                return R.drawable.ic_share_web4trainer;
            case MAPMYTRACKS:
                return R.drawable.ic_share_mapmytracks;
            case XERT:
                return R.drawable.ic_share_xert;
            case FINALSURGE:
                return R.drawable.ic_share_finalsurge;
            case PIONEERCYCLOSPHERE:
                return R.drawable.ic_share_pioneercyclosphere;
            case TRAINERROAD:
                return R.drawable.ic_share_trainerroad;
            default:
                Log2.reportAssertion(name());
                return R.drawable.ic_share_strava;
        }
    }

    /**
     * Resolves getLabelRes through the given Context, so the text comes from that Context's
     * current string resources.
     */
    public String getLabel(@NonNull Context context) {
        return context.getString(getLabelRes());
    }

    /**
     * Returns the string resource id for each site, with the STRAVA label as the fallback for an
     * uncovered constant.
     */
    public int getLabelRes() {
        switch (this) {
            case BESTBIKESPLIT:
                return R.string.share_site_bestbikesplit;
            case CYCLINGANALYTICS:
                return R.string.share_site_cyclinganalytics;
            case DROPBOX:
                return R.string.share_site_dropbox;
            case KOMOOT:
                return R.string.share_site_komoot;
            case SINGLETRACKS:
                return R.string.share_site_singletracks;
            case MTBPROJECT:
                return R.string.share_site_mtb;
            case MYFITNESSPAL:
                return R.string.share_site_myfitnesspal;
            case POWERTRAXX:
                return R.string.share_site_powertraxx;
            case RUNKEEPER:
                return R.string.share_site_runkeeper;
            case SPORTTRACKS:
                return R.string.share_site_sporttracks;
            case STRAVA:
                return R.string.share_site_strava;
            case TODAYSPLAN:
                return R.string.share_site_todaysplan;
            case TODAYSPLANWORLDTOUR:
                return R.string.share_site_todaysplan_world_tour;
            case TRAININGPEAKS2:
                return R.string.share_site_trainingpeaks;
            case MAPMYFITNESS2:
                return R.string.share_site_mapmyfitness;
            case WAHOOCLOUD:
                return R.string.share_site_wahoo;
            case RIDEWITHGPS:
                return R.string.share_site_ridewithgps;
            case TWITTER:
                return R.string.share_site_twitter;
            case TWOPEAK:
                return R.string.share_site_twopeak;
            case GOOGLEFIT:
                return R.string.share_site_googlefit;
            case SPECIALIZED:
                return R.string.share_site_specialized;
            case RELIVE:
                return R.string.share_site_relive;
            case WEB4TRAINER:
                return R.string.share_site_web4trainer;
            case MAPMYTRACKS:
                return R.string.share_site_mapmytracks;
            case XERT:
                return R.string.share_site_xert;
            case FINALSURGE:
                return R.string.share_site_finalsurge;
            case PIONEERCYCLOSPHERE:
                return R.string.share_site_pioneercyclosphere;
            case TRAINERROAD:
                return R.string.share_site_trainerroad;
            default:
                Log2.reportAssertion(name());
                return R.string.share_site_strava;
        }
    }

    /**
     * @return the url used to view an activity on this {@link ShareSite}.
     */
    @NonNull
    public String getActivityUrl(@NonNull String activityId) {
        // Only KOMOOT, SPORTTRACKS, STRAVA, MAPMYTRACKS and XERT build a per-activity address, by
        // appending activityId unchanged to a fixed prefix; every other site ignores activityId.
        // For example, STRAVA with id "123" yields its activity prefix followed by 123.
        switch (this) {
            case BESTBIKESPLIT:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case SINGLETRACKS:
            case MTBPROJECT:
            case MYFITNESSPAL:
            case POWERTRAXX:
            case RUNKEEPER:
            case TODAYSPLAN:
            case TODAYSPLANWORLDTOUR:
            case MAPMYFITNESS2:
            case WAHOOCLOUD:
            case RIDEWITHGPS:
            case TWITTER:
            case TWOPEAK:
            case GOOGLEFIT:
            case SPECIALIZED:
            case RELIVE:
            case WEB4TRAINER:
            case FINALSURGE:
            case PIONEERCYCLOSPHERE:
            case TRAINERROAD:
                // These sites have no per-activity address, so the site's base address from
                // getBaseUrl is returned.
                return getBaseUrl();
            case KOMOOT:
                return "https://www.komoot.com/tour/" + activityId;
            case SPORTTRACKS:
                return "https://api.sporttracks.mobi/activity/" + activityId;
            case STRAVA:
                return "https://www.strava.com/activities/" + activityId;
            // TRAININGPEAKS2 also ignores activityId; its fixed string is the same one getBaseUrl
            // returns for it.
            case TRAININGPEAKS2:
                return "https://app.trainingpeaks.com/";
            case MAPMYTRACKS:
                return "http://www.mapmytracks.com/explore/activity/" + activityId;
            case XERT:
                return "https://www.xertonline.com/oauth/workout/" + activityId;
            default:
                Log2.reportAssertion(this);
                return getBaseUrl();
        }
    }

    /**
     * @return true if this sharesite should be listed as an option
     */
    public boolean isAvailable() {
        // Reads the volatile field once, so the null check and contains() use the same set even if
        // setEnabledSites runs concurrently. A site outside a non-null allow-list is unavailable
        // before any per-site rule applies.
        final Set<ShareSite> tmpEnabledSites = enabledSites;
        if (tmpEnabledSites != null && !tmpEnabledSites.contains(this)) {
            return false;
        }
        // Even with no allow-list, only TODAYSPLAN, TRAININGPEAKS2, TRAINERROAD and, when the
        // configuration permits, TODAYSPLANWORLDTOUR return true.
        switch (this) {
            case BESTBIKESPLIT:
            case CYCLINGANALYTICS:
            case DROPBOX:
            case KOMOOT:
            case SINGLETRACKS:
            case MTBPROJECT:
            case MYFITNESSPAL:
            case POWERTRAXX:
            case RUNKEEPER:
            case SPORTTRACKS:
            case STRAVA:
            case MAPMYFITNESS2:
            case WAHOOCLOUD:
            case RIDEWITHGPS:
            case TWITTER:
            case TWOPEAK:
            case GOOGLEFIT:
            case SPECIALIZED:
            case RELIVE:
            case WEB4TRAINER:
            case MAPMYTRACKS:
            case XERT:
            case FINALSURGE:
            case PIONEERCYCLOSPHERE:
                return false;
            case TODAYSPLAN:
            case TRAININGPEAKS2:
            case TRAINERROAD:
                return true;
            case TODAYSPLANWORLDTOUR:
                // Read from StdCfgManager on every call rather than fixed in this enum.
                return StdCfgManager.getInstance().isTodaysPlanWorldTourPermitted();
            default:
                Log2.reportAssertion(this);
                return false;
        }
    }

    /**
     * @return true if this site supports file upload.
     */
    public boolean supportsFileUpload() {
        // Same allow-list gate as isAvailable, applied before the per-site answer.
        final Set<ShareSite> tmpEnabledSites = enabledSites;
        if (tmpEnabledSites != null && !tmpEnabledSites.contains(this)) {
            return false;
        }
        // Seven sites return true: BESTBIKESPLIT, KOMOOT, SINGLETRACKS, MTBPROJECT, STRAVA,
        // WAHOOCLOUD and RIDEWITHGPS.
        switch (this) {
            case BESTBIKESPLIT:
            case KOMOOT:
            case SINGLETRACKS:
            case MTBPROJECT:
            case STRAVA:
            case WAHOOCLOUD:
            case RIDEWITHGPS:
                return true;
            case CYCLINGANALYTICS:
            case DROPBOX:
            case MYFITNESSPAL:
            case POWERTRAXX:
            case RUNKEEPER:
            case SPORTTRACKS:
            case TODAYSPLAN:
            case TODAYSPLANWORLDTOUR:
            case TRAININGPEAKS2:
            case MAPMYFITNESS2:
            case TWITTER:
            case TWOPEAK:
            case GOOGLEFIT:
            case SPECIALIZED:
            case RELIVE:
            case WEB4TRAINER:
            case MAPMYTRACKS:
            case XERT:
            case FINALSURGE:
            case PIONEERCYCLOSPHERE:
            case TRAINERROAD:
                return false;
            default:
                Log2.reportAssertion(name());
                return false;
        }
    }

    /**
     * @return true if this is Specialized.
     */
    public boolean isSpecialized() {
        return this == ShareSite.SPECIALIZED;
    }

    /**
     * @return true if this is Strava.
     */
    public boolean isStrava() {
        return this == ShareSite.STRAVA;
    }

    /**
     * @return true if we can share to this site
     */
    public boolean isShareable() {
        // True when any of the three capability checks passes; isExportable runs first and
        // short-circuits the rest. All three apply the allow-list, so a site outside it is never
        // shareable. For example, TRAINERROAD is neither exportable nor upload-capable but is
        // available, so it is shareable, while TWITTER fails all three checks.
        return isExportable() || supportsFileUpload() || isAvailable();
    }

    /**
     * @return true if activity data can be exported to this site
     */
    @AnyThread
    public boolean isExportable() {
        // Same allow-list gate as isAvailable.
        final Set<ShareSite> tmpEnabledSites = enabledSites;
        if (tmpEnabledSites != null && !tmpEnabledSites.contains(this)) {
            return false;
        }
        // Six sites return false, TODAYSPLANWORLDTOUR again depends on StdCfgManager, and the
        // remaining twenty-one return true.
        switch (this) {
            case BESTBIKESPLIT:
            case SINGLETRACKS:
            case MTBPROJECT:
            case WAHOOCLOUD:
            case TWITTER:
            case TRAINERROAD:
                return false;
            case CYCLINGANALYTICS:
            case DROPBOX:
            case KOMOOT:
            case MYFITNESSPAL:
            case POWERTRAXX:
            case RUNKEEPER:
            case SPORTTRACKS:
            case STRAVA:
            case TODAYSPLAN:
            case TRAININGPEAKS2:
            case MAPMYFITNESS2:
            case RIDEWITHGPS:
            case TWOPEAK:
            case GOOGLEFIT:
            case SPECIALIZED:
            case RELIVE:
            case WEB4TRAINER:
            case MAPMYTRACKS:
            case XERT:
            case FINALSURGE:
            case PIONEERCYCLOSPHERE:
                return true;
            case TODAYSPLANWORLDTOUR:
                return StdCfgManager.getInstance().isTodaysPlanWorldTourPermitted();
            default:
                Log2.reportAssertion(name());
                return false;
        }
    }

    /**
     * @return true if this is the vendor cloud.
     */
    public boolean isVendorCloud() {
        return this == ShareSite.WAHOOCLOUD;
    }

    /**
     * @return true if this is Web4Trainer.
     */
    public boolean isWeb4Trainer() {
        return this == ShareSite.WEB4TRAINER;
    }

    /**
     * Only KOMOOT and RELIVE return true. Unlike the capability checks, this one ignores
     * enabledSites, and a new constant falls to false without being reported.
     */
    @AnyThread
    public boolean isLinkable() {
        switch (this) {
            case KOMOOT:
            case RELIVE:
                return true;
            default:
                return false;
        }
    }

    @AnyThread
    public boolean acceptsCode(int code) {
        return true;
    }

    /**
     * @return the {@link BoltDeviceService.CloudService} that this {@link ShareSite} represents.
     */
    @NonNull
    public BoltDeviceService.CloudService getRemoteSite() {
        // Maps each constant to the BoltDeviceService.CloudService constant of the same name; an
        // uncovered constant is reported and maps to STRAVA.
        switch (this) {
            case BESTBIKESPLIT:
                return BoltDeviceService.CloudService.BESTBIKESPLIT;
            case CYCLINGANALYTICS:
                return BoltDeviceService.CloudService.CYCLINGANALYTICS;
            case DROPBOX:
                return BoltDeviceService.CloudService.DROPBOX;
            case KOMOOT:
                return BoltDeviceService.CloudService.KOMOOT;
            case SINGLETRACKS:
                return BoltDeviceService.CloudService.SINGLETRACKS;
            case MTBPROJECT:
                return BoltDeviceService.CloudService.MTBPROJECT;
            case MYFITNESSPAL:
                return BoltDeviceService.CloudService.MYFITNESSPAL;
            case POWERTRAXX:
                return BoltDeviceService.CloudService.POWERTRAXX;
            case RUNKEEPER:
                return BoltDeviceService.CloudService.RUNKEEPER;
            case SPORTTRACKS:
                return BoltDeviceService.CloudService.SPORTTRACKS;
            case STRAVA:
                return BoltDeviceService.CloudService.STRAVA;
            case TODAYSPLAN:
                return BoltDeviceService.CloudService.TODAYSPLAN;
            case TODAYSPLANWORLDTOUR:
                return BoltDeviceService.CloudService.TODAYSPLANWORLDTOUR;
            case TRAININGPEAKS2:
                return BoltDeviceService.CloudService.TRAININGPEAKS2;
            case MAPMYFITNESS2:
                return BoltDeviceService.CloudService.MAPMYFITNESS2;
            case WAHOOCLOUD:
                return BoltDeviceService.CloudService.WAHOOCLOUD;
            case RIDEWITHGPS:
                return BoltDeviceService.CloudService.RIDEWITHGPS;
            case TWITTER:
                return BoltDeviceService.CloudService.TWITTER;
            case TWOPEAK:
                return BoltDeviceService.CloudService.TWOPEAK;
            case GOOGLEFIT:
                return BoltDeviceService.CloudService.GOOGLEFIT;
            case SPECIALIZED:
                return BoltDeviceService.CloudService.SPECIALIZED;
            case RELIVE:
                return BoltDeviceService.CloudService.RELIVE;
            case WEB4TRAINER:
                return BoltDeviceService.CloudService.WEB4TRAINER;
            case MAPMYTRACKS:
                return BoltDeviceService.CloudService.MAPMYTRACKS;
            case XERT:
                return BoltDeviceService.CloudService.XERT;
            case FINALSURGE:
                return BoltDeviceService.CloudService.FINALSURGE;
            case PIONEERCYCLOSPHERE:
                return BoltDeviceService.CloudService.PIONEERCYCLOSPHERE;
            case TRAINERROAD:
                return BoltDeviceService.CloudService.TRAINERROAD;
            default:
                Log2.reportAssertion(this);
                return BoltDeviceService.CloudService.STRAVA;
        }
    }
}
