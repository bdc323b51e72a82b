/*
 * Integer constants 0 and 1 with a source-only IntDef, so lint can check parameters restricted to
 * these values.
 */
package ant.devices;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChannelConstants {

    public static final int ZERO = 0;
    public static final int ONE = 1;

    /** Possible values of these constants. */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ZERO, ONE})
    public @interface ChannelConstantsDef {}

}
