package app.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnections {

   public static @NonNull HttpURLConnection openConnection(final @NonNull URL url)
         throws IOException {
      return openConnectionWithMethod(url,null);
   }

   /**
    * Resolves the host first, which can block for seconds on repeated failures, hence worker
    * threads only. A null method leaves the connection's default request method.
    */
   @WorkerThread
   public static @NonNull HttpURLConnection openConnectionWithMethod(
         final @NonNull URL url, final @Nullable String method)
            throws IOException {
      HostResolver.resolve(url.getHost());

      URLConnection uc = url.openConnection();
      // Only http and https URLs yield an HttpURLConnection; any other scheme raises IOException.
      if(uc instanceof HttpURLConnection) {
         HttpURLConnection connection=(HttpURLConnection)uc;
         if(method!=null)
            connection.setRequestMethod(method);
         return connection;
      }
      else {
         throw new IOException("Unexpected class "+uc);
      }
   }
}
