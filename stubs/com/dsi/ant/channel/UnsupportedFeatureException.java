// Stand-in for the ANT radio SDK's UnsupportedFeatureException (not served; the phone has no ANT radio): a feature the service does not offer.
package com.dsi.ant.channel;

/** A feature that the ANT radio service does not support. */
public class UnsupportedFeatureException extends Exception {
    public UnsupportedFeatureException(String message) {
        super(message);
    }
}
