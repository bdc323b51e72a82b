package ant.adapter;

import androidx.annotation.NonNull;

import app.log.Log2;

/** Names of the results of an acknowledged send on an ANT channel, for logs. */
public class SendResultNames {

    private static final int SUCCESS              = 0;
    private static final int FAILED               = 1;
    private static final int TRANSFER_IN_PROGRESS = 2;
    private static final int CANCELLED            = 3;

    /**
     * An unknown result is reported and still named, e.g. 7 gives "UNKNOWN_7".
     */
    @NonNull
    public static String toResultName(int result) {
        switch (result) {
            case SUCCESS:
                return "SUCCESS";

            case FAILED:
                return "FAILED";

            case TRANSFER_IN_PROGRESS:
                return "TRANSFER_IN_PROGRESS";

            case CANCELLED:
                return "CANCELLED";

            default:
                Log2.reportAssertion(result);
                return "UNKNOWN_" + result;
        }
    }
}
