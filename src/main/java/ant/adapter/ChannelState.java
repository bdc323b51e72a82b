/*
 * Integer codes for the states of an ANT channel, 0 through 5, plus a lookup that turns a code
 * into a name for logging.
 */
package ant.adapter;

import androidx.annotation.NonNull;

import app.log.Log2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** This class contains states of an ANT channel. */
public class ChannelState {

    /**
     * Source-only marker for int parameters that hold these codes; it is discarded after
     * compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ChannelStateDef {}

    public static final int DEAD                        = 0;
    public static final int CLOSED                      = 1;
    public static final int SEARCHING                   = 2;
    public static final int TRACKING                    = 3;
    public static final int PROCESSING_REQUEST          = 4;
    public static final int UNRECOGNIZED                = 5;

    @NonNull
    public static String toStateName(@ChannelStateDef int state) {
        switch (state) {
            case ChannelState.DEAD:
                return "DEAD";

            case ChannelState.CLOSED:
                return "CLOSED";

            case ChannelState.SEARCHING:
                return "SEARCHING";

            case ChannelState.TRACKING:
                return "TRACKING";

            case ChannelState.PROCESSING_REQUEST:
                return "PROCESSING_REQUEST";

            case ChannelState.UNRECOGNIZED:
                return "UNRECOGNIZED";
                
            // Values outside 0 to 5 are reported as an assertion and named with their number, so a
            // string is always returned; for example 8 gives "UNKNOWN_8".
            default:
                Log2.reportAssertion(state);
                return "UNKNOWN_" + state;
        }
    }

}
