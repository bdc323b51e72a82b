package app.device;

/**
 * FIT protocol facts.
 */
public class Fit {

    /**
     * The protocol versions a file can be written in.
     */
    public enum ProtocolVersion {
        V1_0(com.garmin.fit.Fit.ProtocolVersion.V1_0),
        V2_0(com.garmin.fit.Fit.ProtocolVersion.V2_0);

        final com.garmin.fit.Fit.ProtocolVersion sdkVersion;

        ProtocolVersion(com.garmin.fit.Fit.ProtocolVersion sdkVersion) {
            this.sdkVersion = sdkVersion;
        }
    }
}
