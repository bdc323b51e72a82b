/*
 * Stacks one HeartRateZoneView per zone in a vertical column, rebuilt from scratch on every
 * setZones call. In the layout preview a fixed set of five sample zones is shown instead of the
 * given array. Each new child is inserted at index 0, so the array's order is reversed on screen
 * and the entry that ends up on top is the one drawn open-ended.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ralrevio.boltcompanion.R;
import app.resources.ResourceEntry;

/**
 * This component displays a vertical list of zones.
 */
public class HeartRateZonesView extends LinearLayout {

    /**
     * Holds the last array passed to setZones, even in edit mode where the samples are displayed
     * instead. getZones returns this same reference.
     */
    @NonNull
    private ResourceEntry[] zones = new ResourceEntry[0];

    // CTOR
    public HeartRateZonesView(Context context, AttributeSet attr) {
        super(context, attr);
        setOrientation(VERTICAL);
    }

    private void addZones(@NonNull Context context, @NonNull ResourceEntry[] zones) {
        HeartRateZoneView last = null;
        for (ResourceEntry zone : zones) {
            last = new HeartRateZoneView(context, zone);
            // With the sample array, PEAK is added first and is pushed down by each later entry,
            // so EASY ends up on top.
            addView(last, 0);
        }
        // Only the last entry added, which sits at the top, shows "lower+" instead of a range. An
        // empty array adds no children and so marks nothing.
        if (last != null) {
            last.showOpenEnded();
        }
    }

    /**
     * Update the zones in the view.
     */
    public void setZones(@NonNull ResourceEntry[] zones) {
        this.zones = zones;
        // Existing children are cleared first so that repeated calls do not pile up rows.
        removeAllViews();

        Context context = getContext();
        if (isInEditMode()) {
            // Sample zones for the layout preview
            addZones(context, new ResourceEntry[]{
                    new ResourceEntry(R.color.std_zone_red, R.string.hr_zone_PEAK, 171, 180, 0),
                    new ResourceEntry(R.color.std_zone_orange, R.string.hr_zone_HARD, 153, 171, 1),
                    new ResourceEntry(R.color.std_zone_green, R.string.hr_zone_CARDIO, 141, 153, 2),
                    new ResourceEntry(R.color.std_zone_dkblue, R.string.hr_zone_FAT_BURN, 120, 141, 3),
                    new ResourceEntry(R.color.std_zone_gray, R.string.hr_zone_EASY, 0, 120, 4),
            });
        } else {
            addZones(context, zones);
        }
    }

    /**
     * Return the configured zones.
     */
    @NonNull
    public ResourceEntry[] getZones() {
        return zones;
    }

}
