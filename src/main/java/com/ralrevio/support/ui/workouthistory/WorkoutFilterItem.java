/*
 * A selectable filter entry for one card type, identified by an int code. createFilters checks
 * codes 0 through 7 with GoalSummaryView.CardTitles.isCardEnabled and returns an item for each
 * enabled code, all starting selected. getLabel turns the code back into a title through
 * CardTitles. The selection flag is the only state that can change.
 */
package com.ralrevio.support.ui.workouthistory;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class WorkoutFilterItem {

    /**
     * When made by createFilters, this is a card code from 0 to 7.
     */
    private final int type;

    private boolean selected;

    /**
     * Package-private, so code outside this package gets items only from createFilters.
     */
    WorkoutFilterItem(int type, boolean selected) {
        this.type = type;
        this.selected = selected;
    }

    /**
     * Creates a selected filter item for each card type that is enabled for the given values.
     *
     * @return a list of WorkoutFilterItems
     */
    @NonNull
    public static List<WorkoutFilterItem> createFilters(@Nullable Integer activityType,
                                                       boolean hasSteps,
                                                       boolean hasCalories,
                                                       boolean isLandscape) {
        final List<WorkoutFilterItem> list = new ArrayList<>();
        // Items follow code order; for example, if only codes 1 and 4 are enabled the list holds
        // two selected items, with types 1 and then 4.
        for (int i = 0; i < 8; i++) {
            if (GoalSummaryView.CardTitles.isCardEnabled(activityType, i, hasSteps, hasCalories, isLandscape)) {
                list.add(new WorkoutFilterItem(i, true));
            }
        }
        return list;
    }

    @NonNull
    public String getLabel(@NonNull Context context) {
        return GoalSummaryView.CardTitles.getCardTitle(context, type);
    }

    public int getType() {
        return type;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

}
