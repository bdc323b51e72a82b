package com.ralrevio.support.share;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.support.share.ShareSiteClient.UploadStatus;

/**
 * Immutable description of why an upload failed: an UploadStatus type, plus an optional message
 * and, for HTTP failures, the status code.
 */
public class
ShareSiteUploadError {

    /**
     * Shared instance handed out by clients whose site takes no uploads, as
     * WahooCloudClient.upload does.
     */
    @NonNull
    public static final ShareSiteUploadError UPLOADS_NOT_SUPPORTED =
            new ShareSiteUploadError(UploadStatus.SITE_NOT_SUPPORT_UPLOADS);

    @NonNull
    private final UploadStatus type;

    /**
     * Set only by the HTTP constructor; null for every other kind of error.
     */
    @Nullable
    private final Integer code;

    @Nullable
    private final String message;

    public ShareSiteUploadError(@NonNull UploadStatus type) {
        this.type = type;
        this.message = null;
        this.code = null;
    }

    public ShareSiteUploadError(@NonNull UploadStatus type, @Nullable String message) {
        this.type = type;
        this.message = message;
        this.code = null;
    }

    public ShareSiteUploadError(int httpCode, @Nullable String httpBody) {
        this.type = UploadStatus.HTTP_ERROR;
        this.code = httpCode;
        this.message = httpBody;
    }

    @Nullable
    public Integer getCode() {
        return code;
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @NonNull
    public UploadStatus getType() {
        return type;
    }

    @NonNull
    @Override
    public String toString() {
        // The HTTP code is left out of this text; read it through getCode.
        return "ShareSiteUploadError [" + type + " " + message + "]";
    }

}
