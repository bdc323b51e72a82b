package app.ant.control.intent;

/**
 * The action strings and extra keys must match the receiver's values exactly. Changing any of them
 * stops the broadcasts from being recognised. Enable and cancel both need the source package and
 * the request ID. Cancel-all needs only the source package. A cancel takes effect only when it
 * carries the same ID that was used to enable.
 */
public class OverrideIntents 
{
        /**
         * Intent for Requesting ANT override 
         * This intent should be sent with the following extras:
         * 
         * {@link #EXTRA_SOURCE_PACKAGE}
         * {@link #EXTRA_REQUEST_ID}
         */
        public static final String ACTION_OVERRIDE_ENABLE  = "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_ENABLE"; 
        
        /**
         * Intent sent to cancel a previous ACTION_OVERRIDE_ENABLE request
         * This intent should be sent with the following extras:
         * 
         * {@link #EXTRA_SOURCE_PACKAGE}
         * {@link #EXTRA_REQUEST_ID} set to the request ID previously used to enable override.
         * 
         */
        public static final String ACTION_OVERRIDE_CANCEL = "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_CANCEL";
        
        /**
         * Intent sent to cancel all previous ACTION_OVERRIDE_ENABLE requests
         * from this application
         * 
         * This intent should be sent with the following extras:
         * 
         * {@link #EXTRA_SOURCE_PACKAGE}
         * 
         */
        public static final String ACTION_OVERRIDE_CANCEL_ALL = "com.dsi.ant.statenotifier.action.OVERRIDE_ACTIVE_CANCEL_ALL";
        
        /**
         * An intent extra indicating the source package requesting ANT override state
         * Use Context.getPackageName() to return the current package name.
         */
        
        public static final String EXTRA_SOURCE_PACKAGE =  "OVERRIDE_SOURCE_PACKAGE";
        
        /**
         * An intent extra indicating the request ID for the ACTION_OVERRIDE_ENABLE request.
         * Use this ID to identify your request with ACTION_OVERRIDE_CANCEL.
         */
        public static final String EXTRA_REQUEST_ID = "OVERRIDE_REQUEST_ID";
}
