/*
 * Holds the resource IDs for one tour page (title, body text, image and raw video), where zero
 * marks an absent resource. A page with a non-zero image is shown as an image page; otherwise
 * TourFragment plays its video resource.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import androidx.annotation.DrawableRes;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;

public class TourPage {
    @StringRes private int titleRes;

    @StringRes private int textRes;

    @DrawableRes
    private int imageRes;

    @RawRes
    private int videoRes;

    public TourPage(@StringRes int titleRes, @StringRes int textRes, @DrawableRes int imageRes, @RawRes int videoRes) {
        this.titleRes = titleRes;
        this.textRes = textRes;
        this.imageRes = imageRes;
        this.videoRes = videoRes;
    }

    /**
     * Zero means no image, which sends the page down the video path.
     */
    protected boolean hasImage() {
        return this.imageRes != 0;
    }

    @StringRes
    protected int getTitleRes() {
        return titleRes;
    }

    @StringRes
    protected int getTextRes() {
        return textRes;
    }

    @DrawableRes
    protected int getImageRes() {
        return imageRes;
    }

    @RawRes
    protected int getVideoRes() {
        return videoRes;
    }
}
