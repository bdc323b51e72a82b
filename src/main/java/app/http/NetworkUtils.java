/*
 * Reports whether the device has a connected active network, optionally counting only Wi-Fi. A
 * missing connectivity service, a failed query or no active network all read as offline.
 */
package app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;

public class NetworkUtils {
   @AnyThread
   public static boolean isOnline(final @NonNull Context context) {
      // Any connected network type counts here.
      return isOnlineWithFilter(context,false);
   }

   @AnyThread
   public static boolean isOnlineWithFilter(@NonNull final Context ctx, final boolean isWiFiOnly) {
      ConnectivityManager cm=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      if(cm==null) {
         return false;
      }
      NetworkInfo networkInfo=null;
      try {
         networkInfo=cm.getActiveNetworkInfo();
      }
      catch(Exception e) {
         // Ignored; treated as no active network.
      }
      if(networkInfo==null) {
         return false;
      }
      if(!networkInfo.isConnected()) {
         return false;
      }
      if(isWiFiOnly) {
         // With the filter on, a connected mobile or other non-Wi-Fi network returns false.
         return networkInfo.getType()==ConnectivityManager.TYPE_WIFI;
      }
      else {
         return true;
      }
   }
}
