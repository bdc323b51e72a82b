package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * A segment leaderboard entry.
 */
public interface ICruxFitWahooSegmentLeaderboardEntryMesg extends ICruxFitMesg {

    /**
     * The activity id is available both as a nullable Long and as a nullable string.
     */
    @Nullable Long getActivityId();

    @Nullable String getActivityIdString();

    @Nullable Long getGroupPrimaryKey();

    @Nullable Integer getMessageIndex();

    /** Leaderboard name. */
    @Nullable String getName();

    /** Type of leaderboard. */
    int getSegmentLeaderboardType();

    /** Segment time of the entry. Units s. */
    @Nullable Float getSegmentTime();

    /** Uuid of the segment. */
    @Nullable String getSegmentUuid();

}
