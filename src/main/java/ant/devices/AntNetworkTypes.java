/*
 * Translates between the app's Transport enum and the numeric ANT network IDs used by
 * AntSensorType, and gives each ID a printable name. For the three ANT transports, fromTransport
 * and toNetworkType undo each other. Any other input becomes NETWORK_UNKNOWN in one direction and
 * Transport.ANT in the other, with an assertion reported where the input was not expected.
 */
package ant.devices;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import hardware.connector.DeviceConstants.Transport;
import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AntNetworkTypes {

    /** The network ID used by all ANT+ devices, except for Shimano's specialized Di2. */
    public static final int NETWORK_ANT = 0x00;
    public static final int NETWORK_SHIMANO = 0x01;
    /** The network ID used by Pioneer's cycling power sensors: Power Meter Left and Power Meter Right. */
    public static final int NETWORK_PIONEER = 0x02;
    /** The ANT device's network is unknown. */
    public static final int NETWORK_UNKNOWN = 0xFF;

    /** Possible network values, used by the {@link AntSensorType}. */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({NETWORK_ANT, NETWORK_SHIMANO, NETWORK_PIONEER, NETWORK_UNKNOWN})
    public @interface NetworkTypeDef {}

    /**
     * Non-ANT transports and any enum value not listed both yield NETWORK_UNKNOWN.
     */
    public static int fromTransport(@NonNull Transport transport) {
        switch (transport) {
            case ANT:
                return NETWORK_ANT;
            case ANT_SHIMANO:
                return NETWORK_SHIMANO;
            case ANT_PIONEER:
                return NETWORK_PIONEER;
            // These transports are expected and fall through quietly; only an unlisted value
            // reaches the assertion below.
            case BTLE:
            case GPS:
            case SIM:
            case INTERNAL:
                break;
            default:
                Log2.reportAssertion(transport);
                break;
        }
        return NETWORK_UNKNOWN;
    }

    @NonNull public static Transport toNetworkType(@NetworkTypeDef int networkType) {
        switch (networkType) {
            case NETWORK_SHIMANO:
                return Transport.ANT_SHIMANO;
            case NETWORK_PIONEER:
                return Transport.ANT_PIONEER;
            case NETWORK_ANT:
                return Transport.ANT;
            // NETWORK_UNKNOWN lands here too, so it is reported and still resolved to plain ANT
            // rather than failing.
            default:
                Log2.reportAssertion(networkType);
                return Transport.ANT;
        }
    }

    @NonNull public static String getNetworkName(int networkType) {
        switch (networkType) {
            case NETWORK_ANT:
                return "ANT_PLUS";
            case NETWORK_PIONEER:
                return "PIONEER";
            case NETWORK_SHIMANO:
                return "SHIMANO";
            case NETWORK_UNKNOWN:
                return "UNKNOWN";
            default:
                // Unrecognised IDs keep their number for logging, e.g. 5 gives "UNKNOWN_5".
                return "UNKNOWN_" + networkType;
        }
    }

}
