/*
 * Converts between the Bolt CloudService enum and ShareSite in both directions, and reorders
 * per-service bit flags between CloudService ids and ShareSite codes. Both converters map each
 * listed constant to the one with the same name, and a constant with no case reports an assertion
 * and falls back to STRAVA. The two remap methods walk every CloudService value and pair its getId
 * with the getCode of its ShareSite, so they depend on toShareSite. remapFromShareOrder undoes
 * remapToShareOrder at every paired position.
 */
package com.ralrevio.support.share;

import androidx.annotation.NonNull;

import app.codec.ByteUtils;
import app.codec.ByteWriter;
import app.log.Log2;
import app.log.PrefixLogger;
import app.bolt.transfer.BoltDeviceService.CloudService;

/**
 * Maps between the Bolt device CloudService values and ShareSite values.
 */
public class ShareSiteMapper {

    /**
     * Each listed CloudService maps to the ShareSite of the same name; a CloudService added later
     * needs a case here and in toCloudSite to avoid the fallback below.
     */
    @NonNull
    public static ShareSite toShareSite(@NonNull CloudService cloudService) {
        switch (cloudService) {
            case CYCLINGANALYTICS:
                return ShareSite.CYCLINGANALYTICS;
            case DROPBOX:
                return ShareSite.DROPBOX;
            case BESTBIKESPLIT:
                return ShareSite.BESTBIKESPLIT;
            case POWERTRAXX:
                return ShareSite.POWERTRAXX;
            case KOMOOT:
                return ShareSite.KOMOOT;
            case STRAVA:
                return ShareSite.STRAVA;
            case MAPMYFITNESS2:
                return ShareSite.MAPMYFITNESS2;
            case WAHOOCLOUD:
                return ShareSite.WAHOOCLOUD;
            case RIDEWITHGPS:
                return ShareSite.RIDEWITHGPS;
            case TODAYSPLAN:
                return ShareSite.TODAYSPLAN;
            case TODAYSPLANWORLDTOUR:
                return ShareSite.TODAYSPLANWORLDTOUR;
            case TRAININGPEAKS2:
                return ShareSite.TRAININGPEAKS2;
            case TWOPEAK:
                return ShareSite.TWOPEAK;
            case SPORTTRACKS:
                return ShareSite.SPORTTRACKS;

            case WEB4TRAINER:
                return ShareSite.WEB4TRAINER;
            case MAPMYTRACKS:
                return ShareSite.MAPMYTRACKS;
            case XERT:
                return ShareSite.XERT;
            case FINALSURGE:
                return ShareSite.FINALSURGE;
            case SINGLETRACKS:
                return ShareSite.SINGLETRACKS;
            case MTBPROJECT:
                return ShareSite.MTBPROJECT;
            case PIONEERCYCLOSPHERE:
                return ShareSite.PIONEERCYCLOSPHERE;
            case TRAINERROAD:
                return ShareSite.TRAINERROAD;
            case SPECIALIZED:
                return ShareSite.SPECIALIZED;
            case RELIVE:
                return ShareSite.RELIVE;
            case MYFITNESSPAL:
                return ShareSite.MYFITNESSPAL;
            case RUNKEEPER:
                return ShareSite.RUNKEEPER;

            case TWITTER:
                return ShareSite.TWITTER;
            case GOOGLEFIT:
                return ShareSite.GOOGLEFIT;

            // Reached for any CloudService without a case above; with the STRAVA fallback, the
            // remap methods would then read and write the bit at STRAVA's code for that service.
            default:
                Log2.reportAssertion(cloudService);
                return ShareSite.STRAVA;
        }
    }

    /**
     * Same name-for-name mapping in the other direction, so toCloudSite(toShareSite(s)) returns s
     * for every CloudService listed in both switches.
     */
    @NonNull
    public static CloudService toCloudSite(@NonNull ShareSite cloudService) {
        switch (cloudService) {
            case CYCLINGANALYTICS:
                return CloudService.CYCLINGANALYTICS;
            case DROPBOX:
                return CloudService.DROPBOX;
            case BESTBIKESPLIT:
                return CloudService.BESTBIKESPLIT;
            case POWERTRAXX:
                return CloudService.POWERTRAXX;
            case SPORTTRACKS:
                return CloudService.SPORTTRACKS;
            case KOMOOT:
                return CloudService.KOMOOT;
            case STRAVA:
                return CloudService.STRAVA;
            case TODAYSPLAN:
                return CloudService.TODAYSPLAN;
            case TODAYSPLANWORLDTOUR:
                return CloudService.TODAYSPLANWORLDTOUR;
            case TRAININGPEAKS2:
                return CloudService.TRAININGPEAKS2;
            case TWOPEAK:
                return CloudService.TWOPEAK;
            case MAPMYFITNESS2:
                return CloudService.MAPMYFITNESS2;
            case WAHOOCLOUD:
                return CloudService.WAHOOCLOUD;
            case RIDEWITHGPS:
                return CloudService.RIDEWITHGPS;
            case SPECIALIZED:
                return CloudService.SPECIALIZED;
            case RELIVE:
                return CloudService.RELIVE;
            case WEB4TRAINER:
                return CloudService.WEB4TRAINER;
            case MAPMYTRACKS:
                return CloudService.MAPMYTRACKS;
            case XERT:
                return CloudService.XERT;
            case FINALSURGE:
                return CloudService.FINALSURGE;
            case SINGLETRACKS:
                return CloudService.SINGLETRACKS;
            case MTBPROJECT:
                return CloudService.MTBPROJECT;
            case PIONEERCYCLOSPHERE:
                return CloudService.PIONEERCYCLOSPHERE;
            case TRAINERROAD:
                return CloudService.TRAINERROAD;
            case MYFITNESSPAL:
                return CloudService.MYFITNESSPAL;
            case RUNKEEPER:
                return CloudService.RUNKEEPER;
            case TWITTER:
                return CloudService.TWITTER;
            case GOOGLEFIT:
                return CloudService.GOOGLEFIT;
            // Any ShareSite without a case reports an assertion through PrefixLogger and maps to
            // STRAVA.
            default:
                PrefixLogger.reportAssertion(cloudService);
                return CloudService.STRAVA;
        }
    }

    /**
     * Returns flags indexed by CloudService id, each read from the input at the matching ShareSite code.
     */
    @NonNull
    public static byte[] remapToShareOrder(@NonNull byte[] flagsInBoltOrder) {
        // One byte per CloudService value; bits at positions that no service writes stay zero.
        byte[] flagsInShareOrder = new byte[CloudService.VALUES.length];
        for (CloudService cloudService : CloudService.VALUES) {
            int boltOrdinal = cloudService.getId();
            // getId and getCode are the bit positions in the two layouts, and nothing here assumes
            // they are equal, which is why each flag is copied across.
            int shareOrdinal = toShareSite(cloudService).getCode();
            // Example: a service with id 3 whose ShareSite has code 7 gets output bit 3 set from
            // input bit 7.
            ByteWriter.setBit(flagsInShareOrder, boltOrdinal, ByteUtils.getBit(flagsInBoltOrder, shareOrdinal));
        }
        return flagsInShareOrder;
    }

    /**
     * Writes into the first array, at each ShareSite code, the flag read from the second array at the
     * matching CloudService id.
     */
    public static void remapFromShareOrder(@NonNull byte[] flagsInBoltOrder, @NonNull byte[] flagsInShareOrder) {
        // Updates the caller's first array in place, and bits at codes no CloudService maps to
        // keep their previous values; with the example above, bit 3 of the second array is copied
        // to bit 7 of the first.
        for (CloudService cloudService : CloudService.VALUES) {
            int boltOrdinal = cloudService.getId();
            int shareOrdinal = toShareSite(cloudService).getCode();
            ByteWriter.setBit(flagsInBoltOrder, shareOrdinal, ByteUtils.getBit(flagsInShareOrder, boltOrdinal));
        }
    }

}
