package app.resources;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

/**
 * One zone as shown on screen: its colour and label resources and its bounds, for example a heart
 * rate zone from 153 to 171 bpm.
 */
public class ResourceEntry {

    @ColorRes
    private final int colorId;

    @StringRes
    private final int labelId;

    private final int lowerBound;

    private final int upperBound;

    private final int zoneLevel;

    public ResourceEntry(@ColorRes int colorId, @StringRes int labelId, int lowerBound, int upperBound, int zoneLevel) {
        this.colorId = colorId;
        this.labelId = labelId;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.zoneLevel = zoneLevel;
    }

    /**
     * The colour resource id.
     */
    @ColorRes
    public int getColorRes() {
        return colorId;
    }

    @StringRes
    public int getLabelRes() {
        return labelId;
    }

    /**
     * The lower bound.
     */
    public int getLowerBound() {
        return lowerBound;
    }

    /**
     * The upper bound.
     */
    public int getUpperBound() {
        return upperBound;
    }

    @Override
    public String toString() {
        return "ResourceEntry [" + zoneLevel + " " + lowerBound + "-" + upperBound + "]";
    }
}
