package com.ralrevio.support.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

/**
 * Captures the results of a call to upload data to a share site.
 */
public class ShareSiteUploadResult {

    /** Associated name for the site result */
    @NonNull
    private final ShareSite site;

    /** Time at which this result was created */
    @NonNull
    private final TimeInstant response = TimeInstant.now();

    /** Null or non-null pointer to a layer of result info */
    @Nullable
    private final ShareSiteUploadError error;

    /**
     * Build the data record indicating an association between site and transaction error type.
     *
     * @param site provides a site name to the transaction.
     * @param error is the returned code indicating errors.
     */
    ShareSiteUploadResult(@NonNull ShareSite site, @Nullable ShareSiteUploadError error) {
        // The timestamp is taken when this result is built, not when the upload started.
        this.site = site;
        this.error = error;
    }

    /**
     * Retrieves the site the upload was made to.
     *
     * @return non-null reference to the site.
     */
    @NonNull
    public ShareSite getSite() {
        return this.site;
    }

    /**
     * Queries the time at which this result was created.
     *
     * @return non-null pointer to time of completion for the event.
     */
    @NonNull
    public TimeInstant getResponse() {
        return this.response;
    }

    /**
     * Retrieves the error subclass packaging the result.
     *
     * @return null if no error occurred, else the error payload.
     */
    @Nullable
    public ShareSiteUploadError getError() {
        return this.error;
    }

    /**
     * Facet to check the result quickly without resorting to inspecting the complex payload.
     *
     * @return true if no error occurred, false otherwise.
     */
    public boolean isSuccess() {
        // A null error is the only success signal, matching uploadWorkout returning null on
        // success.
        return this.error == null;
    }

    /**
     * Printable version of the response category.
     *
     * @return non-null string representing the error condition.
     */
    @Override
    public String toString() {
        return "ShareSiteUploadResult [" + this.response + " " + this.site + " err=" + error + "]";
    }
}
