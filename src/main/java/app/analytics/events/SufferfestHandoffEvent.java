/*
 * Records which option the user chose on a handoff prompt. The integer option is turned into a
 * fixed text label by HandoffOption.optionLabel and stored as "OptionSelected".
 */
package app.analytics.events;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SufferfestHandoffEvent extends StdAnalyticsEvent {

    public SufferfestHandoffEvent(@HandoffOption.HandoffOptionDef int selection) {
        super(0, "SufferfestHandoff");

        putProperty("OptionSelected", HandoffOption.optionLabel(selection));
    }

    /**
     * Holds the allowed option codes 0 to 2, a marker annotation for parameters that take them,
     * and the mapping from code to label.
     */
    public static class HandoffOption {
        public static final int OPTION_TRY_FREE = 0;
        public static final int OPTION_NO_THANKS = 1;
        public static final int OPTION_ALREADY_INSTALLED = 2;


        /**
         * Source retention means the annotation is dropped at compile time. It documents the
         * parameter but does not check values at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface HandoffOptionDef {}

        @NonNull
        public static String optionLabel(@HandoffOptionDef int handoffOption) {

            // Any code other than 0, 1 or 2 maps to "Unknown", so the event is still built with a
            // label.
            switch (handoffOption){
                case OPTION_TRY_FREE:
                    return "Try for Free";
                case OPTION_NO_THANKS:
                    return "No Thanks";
                case OPTION_ALREADY_INSTALLED:
                    return "Already Installed";
                default:
                    return "Unknown";

            }
        }
    }
}
