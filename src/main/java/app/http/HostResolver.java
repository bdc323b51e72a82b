/*
 * Resolves host names ahead of connecting, keeping a shared map of each host's last successful
 * lookup time so that repeat calls within 20 seconds skip DNS. resolve blocks, retrying a failing
 * lookup up to five times one second apart, and records only successes, so a host that never
 * resolved is tried again on every call. resolveAsync chooses how to run resolve from the caller's
 * thread and then invokes the callback.
 */
package app.http;

import android.annotation.SuppressLint;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.util.TimedAsyncTask;
import app.log.Log2;
import app.env.ThreadChecker;
import app.units.TimePeriod;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HostResolver {
   private static final @NonNull String TAG="HostResolver";

   /**
    * Window in milliseconds during which a host's earlier successful lookup still counts as fresh.
    */
   private static final long ttlMs=20000L;

   /**
    * Maps a host name to the uptime in milliseconds of its last successful lookup; entries are
    * overwritten, never removed, and every access locks the map itself.
    */
   private static final @NonNull Map<String, Long> recentLookups=new HashMap<>();

   private static boolean wasResolvedRecently(final @NonNull String host) {
      synchronized(recentLookups) {
         Long wasResolved=recentLookups.get(host);
         if(wasResolved!=null)
            return !TimePeriod.hasElapsed(wasResolved,ttlMs);
         else
            return false;
      }
   }

   @WorkerThread
   public static void resolve(final @NonNull String host) {
      ThreadChecker.assertNotOnMainThread();
      if(wasResolvedRecently(host)) {
         Log2.verbose(TAG,"resolveHost",host,"resolved recently");
         return;
      }
      int i=0;
      // The post-increment numbers the attempts 1 to 5 inside the body, so i==1 marks the first
      // try.
      while(i++<5) {
         try {
            InetAddress addr=InetAddress.getByName(host);
            if(i==1)
               Log2.debug(TAG,"resolveHost",host,"resolved to",addr,"on first attempt");
            else
               Log2.warn(TAG,"resolveHost "+host+" resolved to",addr,"on attempt",i);
            synchronized(recentLookups) {
               recentLookups.put(host,TimePeriod.upTimeMs());
            }
            break;
         }
         catch(UnknownHostException uhe) {
            Log2.warn(TAG,"resolveHost UnknownHostException",host,"resolution failed on attempt",i);
            try {
               // A failure sleeps even after the fifth attempt, before the loop ends.
               Thread.sleep(1000);
            }
            catch(InterruptedException ie) {
               ie.printStackTrace();
               // Restores the interrupt flag that the catch cleared, then gives up retrying.
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
   }

   @SuppressLint("WrongThread")
   @AnyThread
   public static void resolveAsync(final @NonNull String host, final @NonNull HostResolver.ResolveCallback callback) {
      if(wasResolvedRecently(host)) {
         Log2.verbose(TAG,"resolveHost",host,"resolved recently");
         // A cache hit calls back synchronously on the caller's thread before returning.
         callback.onComplete();
         return;
      }
      Looper looper=Looper.myLooper();
      if(looper==null) {
         Log2.error(TAG,"resolveHostSafe no looper");
         // Not the main thread, so blocking here is allowed.
         HostResolver.resolve(host);
         callback.onComplete();
         return;
      }
      // Only the main looper gets a background task; on any other looper thread resolve blocks the
      // caller and the callback runs before this method returns.
      if(looper.equals(Looper.getMainLooper())) {
         new TimedAsyncTask<Void,Void,Void>(TAG,"resolveHostSafe") {
            @Override
            protected @Nullable Void onBackground(@NonNull Void param[]) {
               HostResolver.resolve(host);
               return null;
            }

            @Override
            protected void onComplete(final @Nullable Void result, boolean success) {
               callback.onComplete();
            }
         }.start();
      }
      else {
         HostResolver.resolve(host);
         callback.onComplete();
      }
   }
   public interface ResolveCallback {
      void onComplete();
   }
}
