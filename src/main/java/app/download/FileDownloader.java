/*
 * Downloads a URL into a file by wrapping a Downloader whose output is a buffered stream on that
 * file, and turns its callbacks into FileDownloadListener calls. start removes any old file,
 * creates parent folders and an empty file, then builds and starts a new Downloader. The holder
 * keeps the latest Downloader under a lock so that cancel can reach it from another thread. On
 * failure the partly written file is deleted before the listener is told.
 */
package app.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileDownloader
{

  public interface FileDownloadListener
  {
    void onDownloadComplete(@NonNull FileDownloader downloader,
                            @NonNull File file);
    void onDownloadFailed(@NonNull FileDownloader downloader,
                          @NonNull Downloader.DownloadError error);
    void onProgressChanged(@NonNull FileDownloader downloader, int percent);
  }


  /**
   * Lock object and slot; the slot stays null until start has built a Downloader.
   */
  private static class DownloaderHolder
  {

    @Nullable
    Downloader downloader;

  }



/*
 * Attributes
 */

  @NonNull
  private final Downloader.DownloadListener callback = new Downloader.DownloadListener()
  {
    @Override
    public void onDownloadComplete(@NonNull final Downloader downloader) {
      log.debug("<< onDownloadComplete");
      // The file passed on is the constructor's file, already closed by the download thread.
      listener.onDownloadComplete(FileDownloader.this, file);
    }

    @Override
    public void onDownloadFailed(@NonNull final Downloader downloader,
                                 @NonNull final Downloader.DownloadError error) {
      log.debug("<< onDownloadFailed", error);
      // Removes the partial file so a failed or cancelled download leaves nothing at that path; a
      // failed delete is only logged.
      if (file.isFile()) {
        if (!file.delete()) {
          log.error("onDownloadFailed delete FAILED", file);
        }
      }
      listener.onDownloadFailed(FileDownloader.this, error);
    }

    @Override
    public void onProgressChanged(@NonNull final Downloader downloader, final int percent) {
      log.debug("<< onDownloadProgressChanged", percent);
      listener.onProgressChanged(FileDownloader.this, percent);
    }
  };

  @NonNull
  private final Context context;

  @NonNull
  private final File file;

  @NonNull
  private final DownloaderHolder holder = new DownloaderHolder();

  @NonNull
  private final FileDownloadListener listener;

  @NonNull
  private final PrefixLogger log;

  @NonNull
  private final String url;

  /**
   * Same meaning as in Downloader; the short constructor passes 0, meaning no limit.
   */
  private final int timeout;


/*
 * Constructor
 */

  public
  FileDownloader(@NonNull final String url,
                 @NonNull final File file,
                 @NonNull final Context context,
                 @NonNull final FileDownloadListener listener) {
    this(url, file, context, 0, listener);
  }


  public
  FileDownloader(@NonNull final String url,
                 @NonNull final File file,
                 @NonNull final Context context,
                 final int timeout,
                 @NonNull final FileDownloadListener listener) {
    log = new PrefixLogger("AsyncFileDownload").setPrefix(url);
    this.url = url;
    this.file = file;
    this.context = context;
    this.timeout = timeout;
    this.listener = listener;
  }


/*
 * Public methods
 */

  @NonNull
  public Downloader.StartStatus start() {
    // If the old file cannot be deleted, the download still goes ahead, and opening the
    // FileOutputStream below truncates it.
    if (file.exists() && !file.delete()) {
      log.warn("begin delete FAILED", file);
    }
    // getParentFile() returns null for a path without a parent; then no folder is made. Any
    // exception here becomes FILE_ERROR.
    try {
      if (file.getParentFile() != null) {
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
      }
      //noinspection ResultOfMethodCallIgnored
      file.createNewFile();
    } catch (Exception e) {
      log.error("begin Exception", e);
      e.printStackTrace();
      return Downloader.StartStatus.FILE_ERROR;
    }

    try {
      // FileNotFoundException here covers a path that cannot be opened for writing, such as one
      // naming a directory.
      final BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
      final Downloader downloader = new Downloader(url, output, context, timeout, callback);
      // Each call replaces the held Downloader, so cancel targets the most recent one.
      synchronized (holder) {
        holder.downloader = downloader;
      }
      return downloader.start();
    } catch (FileNotFoundException e) {
      log.error("begin open output stream FAILED", e.getMessage());
      e.printStackTrace();
      return Downloader.StartStatus.FILE_ERROR;
    }
  }


  /**
   * Before start has stored a Downloader, this only logs.
   */
  public void cancel() {
    log.debug("cancel");
    Downloader downloader = null;
    synchronized (holder) {
      downloader = holder.downloader;
    }
    if (downloader != null) {
      downloader.cancel();
    }
  }


  @NonNull
  public File getFile() {
    return file;
  }


  @NonNull
  public String getUrl() {
    return url;
  }

}
