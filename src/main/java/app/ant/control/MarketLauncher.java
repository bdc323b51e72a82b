/*
 * Sends the user to the app-store details page of one of two fixed service packages. Both public
 * methods pass their package name to one helper, which starts a market view intent.
 */
package app.ant.control;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketLauncher
{
    private static final String socketPackage = "com.dsi.ant.service.socket";
    private static final String usbPackage = "com.dsi.ant.usbservice";
    
    public static void openSocketServiceStore(Context c)
    {
        openStoreListing(c,socketPackage);
    }
    
    public static void openUsbServiceStore(Context c)
    {
        openStoreListing(c,usbPackage);
    }
    
    private static void openStoreListing(Context c, String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
        // Lets the activity start from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        c.startActivity(intent);
    }

}
