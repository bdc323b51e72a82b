package app.ant.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ant.control.intent.OverrideIntents;

/**
 * The intents carry no target package, so every receiver registered for these actions gets them.
 */
public class OverrideBroadcaster
{
    /**
     * Because this is a constant true, every request is logged at verbose level.
     */
    private static final boolean verbose = true;
    private static final String logTag = "c";
    
    /**
     * Sends a broadcast to cancel all override requests from this package
     * 
     * @param c broadcast context
     */
    public static void sendCancelAll(Context c) 
    {
        if(verbose) Log.v(logTag, "ANT override state active Cancel All requested.");
        
        // Request ID is 0 here because cancel-all needs only the source package.
        c.sendBroadcast(buildOverrideIntent(c, OverrideIntents.ACTION_OVERRIDE_CANCEL_ALL, 0));
    }

    /**
     * Sends a broadcast to cancel the currently active override
     * 
     * @param c broadcast context
     * 
     * @param requestId The reference ID from the ACTION_OVERRIDE_ENABLE broadcast to cancel.
     */
    public static void sendCancel(Context c, int requestId)
    {
        if(verbose) Log.v(logTag, "ANT override state active Cancel requested.");
        
        c.sendBroadcast(buildOverrideIntent(c, OverrideIntents.ACTION_OVERRIDE_CANCEL, requestId));
    }
    
    
    /**
     * Each override broadcast carries the sender's package and a request ID. A cancel must reuse
     * the ID that was passed to sendEnable.
     */
    private static Intent buildOverrideIntent(Context c, String action, int requestId)
    {
        Intent i = new Intent(action);
        i.putExtra(OverrideIntents.EXTRA_SOURCE_PACKAGE, c.getPackageName());
        i.putExtra(OverrideIntents.EXTRA_REQUEST_ID, requestId);
        
        return i;
    }

    /**
     * Broadcast an intent overriding an ANT active state.
     * @param c BroadcastContext
     * @param requestID an arbitrary ID to indentify this request (used for cancel)
     */
    public static void sendEnable(Context c, int requestID) 
    {
        if(verbose) Log.v(logTag, "ANT override state active Enable requested.");
        
        c.sendBroadcast(buildOverrideIntent(c, OverrideIntents.ACTION_OVERRIDE_ENABLE , requestID));
    }

     

}
