package app.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpConnections {

   /**
    * Setting: base URL of the server that answers for every outside host, such as
    * "http://localhost:8080". A request for https://host/path then goes to that base plus
    * "/host/path". Unset, connections go where the URL says.
    */
   public static final @NonNull String SERVER_SETTING="app.server";

   /**
    * @return the URL with its host moved under the server setting, or the URL itself
    */
   public static @NonNull URL toServer(final @NonNull URL url) throws IOException {
      final String server=System.getProperty(SERVER_SETTING);
      if(server==null||server.isEmpty()||url.toString().startsWith(server))
         return url;
      return new URL(server+"/"+url.getHost()+url.getFile());
   }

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
      final URL target=toServer(url);
      HostResolver.resolve(target.getHost());

      URLConnection uc = target.openConnection();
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
