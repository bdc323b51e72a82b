package com.ralrevio.support.share;

/**
 * How a {@link ShareSite} signs the user in.
 */
public enum AuthMode {
    OAUTH,
    USERNAME_PASSWORD,
    TWITTER,
    GOOGLEFIT,
    USERNAME_PASSWORD_ACCESSTOKEN,
}
