/*
 * Pairs a card type with an on/off flag for the card ordering lists. getConfigsFor builds the
 * default list: it contains every type from HistoryCardType.ALL that supports the given workout
 * type, all enabled, in that list's order.
 */
package com.ralrevio.support.ui.workouthistory;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a displayable Card Config in a Workout Details Summary/Preview list.
 */
public class WorkoutDetailsCardConfig {

    @NonNull
    private HistoryCardType cardType;
    /**
     * populateCards skips entries with this flag cleared, but they keep their place in the list.
     */
    private boolean enabled;

    public WorkoutDetailsCardConfig(@NonNull HistoryCardType cardType, boolean enabled) {
        this.cardType = cardType;
        this.enabled = enabled;
    }

    @NonNull
    public static List<WorkoutDetailsCardConfig> getConfigsFor(int workoutType) {
        // A new list is built on each call, so callers may edit it; it is empty when no card type
        // supports the workout type.
        List<WorkoutDetailsCardConfig> cardCfgs = new ArrayList<>();

        for (HistoryCardType cardType : HistoryCardType.ALL) {
            if (cardType.supportsWorkoutType(workoutType)) {
                cardCfgs.add(new WorkoutDetailsCardConfig(cardType, true));
            }
        }

        return cardCfgs;
    }

    // Helper functions

    @NonNull
    public HistoryCardType getCardType() {
        return cardType;
    }

    public int getCardTypeId() {
        return cardType.getCode();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @NonNull
    @Override
    public String toString() {
        return "UIWorkoutDetailsCardConfig [cardType=" + cardType + " enabled=" + enabled + "]";
    }
}
