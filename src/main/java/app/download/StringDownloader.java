package app.download;

import android.content.Context;

import androidx.annotation.h0;

import app.log.PrefixLogger;

import java.io.ByteArrayOutputStream;

/**
 * Downloads a URL into memory and delivers the body as a String. It wraps one Downloader for its
 * whole lifetime, so only the first start can return SUCCESS.
 */
public class StringDownloader
{

  public interface StringDownloadListener
  {
    void onDownloadComplete(@h0 StringDownloader downloader,
                            @h0 String content);
    void onDownloadFailed(@h0 StringDownloader downloader,
                          @h0 Downloader.DownloadError error);
    void onProgressChanged(@h0 StringDownloader downloader, int percent);
  }



/*
 * Attributes
 */

  @h0
  private final Downloader downloader;

  @h0
  private final Downloader.DownloadListener callback = new Downloader.DownloadListener()
  {
    @Override
    public void onDownloadComplete(@h0 final Downloader downloader) {
      log.debug("<< onDownloadComplete");
      // The cast holds because the constructor always passes a ByteArrayOutputStream.
      final ByteArrayOutputStream output = (ByteArrayOutputStream) downloader.getOutput();
      // The bytes are decoded with the platform default charset.
      final String content = new String(output.toByteArray());
      listener.onDownloadComplete(StringDownloader.this, content);
    }

    @Override
    public void onDownloadFailed(@h0 final Downloader downloader,
                                 @h0 final Downloader.DownloadError error) {
      log.error("<< onDownloadFailed", error);
      listener.onDownloadFailed(StringDownloader.this, error);
    }

    @Override
    public void onProgressChanged(@h0 final Downloader downloader, final int percent) {
      log.debug("<< onDownloadProgressChanged", percent);
      listener.onProgressChanged(StringDownloader.this, percent);
    }
  };

  @h0
  private final PrefixLogger log;

  private final StringDownloadListener listener;


/*
 * Constructor
 */

  public
  StringDownloader(@h0 final String url,
                   @h0 final Context context,
                   @h0 final StringDownloadListener listener) {
    log = new PrefixLogger("AsyncStringDownload").setPrefix(url);
    this.listener = listener;
    downloader = new Downloader(url, new ByteArrayOutputStream(), context, callback);
  }


/*
 * Public methods
 */

  @h0
  public Downloader.StartStatus start() {
    log.debug("begin");
    return downloader.start();
  }


  public void cancel() {
    log.debug("cancel");
    downloader.cancel();
  }


  @h0
  public String getUrl() {
    return downloader.getUrl();
  }

}
