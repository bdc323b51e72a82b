/*
 * Downloads a URL into memory and hands the body to a StringDownloadListener as a String. The
 * constructor builds one Downloader over a ByteArrayOutputStream with no timeout, and start and
 * cancel forward to it. Its callbacks are adapted so the listener receives this object and, on
 * success, the decoded text.
 */
package app.download;

import android.content.Context;

import androidx.annotation.NonNull;

import app.log.PrefixLogger;

import java.io.ByteArrayOutputStream;

public class StringDownloader
{

  public interface StringDownloadListener
  {
    void onDownloadComplete(@NonNull StringDownloader downloader,
                            @NonNull String content);
    void onDownloadFailed(@NonNull StringDownloader downloader,
                          @NonNull Downloader.DownloadError error);
    void onProgressChanged(@NonNull StringDownloader downloader, int percent);
  }



/*
 * Attributes
 */

  @NonNull
  private final Downloader downloader;

  @NonNull
  private final Downloader.DownloadListener callback = new Downloader.DownloadListener()
  {
    @Override
    public void onDownloadComplete(@NonNull final Downloader downloader) {
      log.debug("<< onDownloadComplete");
      // The cast holds because the constructor gave this Downloader a ByteArrayOutputStream;
      // closing that stream has no effect, so its bytes can still be read after the download
      // thread closed it.
      final ByteArrayOutputStream output = (ByteArrayOutputStream) downloader.getOutput();
      // Decoded with the platform default charset.
      final String content = new String(output.toByteArray());
      listener.onDownloadComplete(StringDownloader.this, content);
    }

    @Override
    public void onDownloadFailed(@NonNull final Downloader downloader,
                                 @NonNull final Downloader.DownloadError error) {
      log.error("<< onDownloadFailed", error);
      listener.onDownloadFailed(StringDownloader.this, error);
    }

    @Override
    public void onProgressChanged(@NonNull final Downloader downloader, final int percent) {
      log.debug("<< onDownloadProgressChanged", percent);
      listener.onProgressChanged(StringDownloader.this, percent);
    }
  };

  @NonNull
  private final PrefixLogger log;

  private final StringDownloadListener listener;


/*
 * Constructor
 */

  public
  StringDownloader(@NonNull final String url,
                   @NonNull final Context context,
                   @NonNull final StringDownloadListener listener) {
    log = new PrefixLogger("AsyncStringDownload").setPrefix(url);
    this.listener = listener;
    // callback is a field initializer, so it already exists when passed here; since the Downloader
    // is made only once, a second start returns DOWNLOAD_IN_PROGRESS.
    downloader = new Downloader(url, new ByteArrayOutputStream(), context, callback);
  }


/*
 * Public methods
 */

  @NonNull
  public Downloader.StartStatus start() {
    log.debug("begin");
    return downloader.start();
  }


  public void cancel() {
    log.debug("cancel");
    downloader.cancel();
  }


  @NonNull
  public String getUrl() {
    return downloader.getUrl();
  }

}
