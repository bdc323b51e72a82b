/*
 * Copies the response body of a URL into a caller-supplied OutputStream on a background thread and
 * reports progress and the outcome to a DownloadListener. start parses the URL and, under the
 * threadHolder lock, creates and starts a single DownloadThread and takes a partial wake lock;
 * cancel reaches that same thread through the same lock. The thread connects, checks the response
 * code, copies the body in chunks of up to 4096 bytes while posting percentages, always closes the
 * output, and then posts one result through the callback handler. There, notifyResult releases the
 * wake lock and calls the listener, with a null result meaning success.
 */
package app.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ant.queue.PartialWakeLock;
import app.env.NamedHandler;
import app.http.HttpConnections;
import app.log.PrefixLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class Downloader
{

  /**
   * Reasons passed to onDownloadFailed: SERVER_ERROR for any status other than 200,
   * CONNECTION_TIMEOUT for a socket timeout, CANCELLED after cancel or an interrupted read, and
   * CONNECTION_ERROR for other I/O failures, including a failed close of the output.
   */
  public enum DownloadError
  {
    CONNECTION_ERROR,
    SERVER_ERROR,
    CANCELLED,
    CONNECTION_TIMEOUT;
  }


  /**
   * Downloader.start itself returns only SUCCESS, INVALID_URL_ERROR or DOWNLOAD_IN_PROGRESS;
   * FILE_ERROR comes from FileDownloader.
   */
  public enum StartStatus
  {
    DOWNLOAD_IN_PROGRESS,
    FILE_ERROR,
    INVALID_URL_ERROR,
    SUCCESS;

    public boolean isSuccess() {
      return this == SUCCESS;
    }
  }


  /**
   * Calls are posted through the handler made in start, not made on the download thread; each
   * started download ends with exactly one onDownloadComplete or onDownloadFailed, queued after
   * every progress call from that run.
   */
  public interface DownloadListener
  {
    void onDownloadComplete(@NonNull Downloader downloader);
    void onDownloadFailed(@NonNull Downloader downloader, @NonNull DownloadError error);
    void onProgressChanged(@NonNull Downloader downloader, int percent);
  }



/*
 * Attributes
 */

  @NonNull
  private final Context context;

  @NonNull
  private final DownloadListener listener;

  @NonNull
  private final PrefixLogger log;

  /**
   * Written by the download thread and always closed at the end of its run, on success and on
   * failure alike.
   */
  @NonNull
  private final OutputStream output;

  @NonNull
  private final String url;

  /**
   * Lock object and slot for the one download thread; once set in start it is never cleared, so
   * each Downloader runs at most one download.
   */
  @NonNull
  private final ThreadHolder threadHolder = new ThreadHolder();

  @NonNull
  private final PartialWakeLock wakeLock = new PartialWakeLock("AsyncDownload");

  /**
   * Connect and read timeout in milliseconds, given to HttpURLConnection; 0, which the short
   * constructor passes, means waiting without limit.
   */
  private final int timeout;


/*
 * Constructor
 */

  public
  Downloader(@NonNull final String url,
             @NonNull final OutputStream output,
             @NonNull final Context context,
             @NonNull final DownloadListener listener) {
    this(url, output, context, 0, listener);
  }


  public
  Downloader(@NonNull final String url,
             @NonNull final OutputStream output,
             @NonNull final Context context,
             final int timeout,
             @NonNull final DownloadListener listener) {
    log = new PrefixLogger("AsyncDownload").setPrefix(url);
    this.url = url;
    this.output = output;
    this.context = context;
    this.listener = listener;
    this.timeout = timeout;
  }


/*
 * Public methods
 */

  @NonNull
  public StartStatus start() {
    // The URL is parsed before taking the lock, so a malformed URL returns INVALID_URL_ERROR
    // without creating a thread or taking the wake lock.
    final URL downloadUrl;
    try {
      downloadUrl = new URL(url);
    } catch (MalformedURLException e) {
      log.error("begin", e.getMessage());
      e.printStackTrace();
      return StartStatus.INVALID_URL_ERROR;
    }
    synchronized (threadHolder) {
      // Only the first call finds the slot empty; since it is never reset, a call after the
      // download has finished also gets DOWNLOAD_IN_PROGRESS.
      if (threadHolder.thread == null) {
        log.debug("begin starting download", url);
        final NamedHandler onMainThread = NamedHandler.createOnMainLooper("AsyncDownload");
        threadHolder.thread = new DownloadThread(downloadUrl, onMainThread);
        threadHolder.thread.start();
        // The wake lock stays held until notifyResult releases it when the result is delivered.
        wakeLock.acquire(context);
        return StartStatus.SUCCESS;
      } else {
        log.error("begin already started");
        return StartStatus.DOWNLOAD_IN_PROGRESS;
      }
    }
  }


  /**
   * Has an effect only after a successful start; before that it just logs. After the run has ended
   * it only sets the flag, and no further callback follows.
   */
  public void cancel() {
    synchronized (threadHolder) {
      if (threadHolder.thread != null) {
        log.debug("cancel");
        threadHolder.thread.cancel();
      } else {
        log.error("cancel already cancelled");
      }
    }
  }


  @NonNull
  public OutputStream getOutput() {
    return output;
  }


  @NonNull
  public String getUrl() {
    return url;
  }


/*
 * Inner Types
 */

  private final class ThreadHolder
  {
    @Nullable
    DownloadThread thread;
  }


  private static class CancelledException
  extends Exception
  {
    private static final long serialVersionUID = 1L;
  }


  private class DownloadThread
  extends Thread
  {

  /*
   * Attributes
   */

    @NonNull
    final AtomicBoolean cancelled;

    @NonNull
    final URL downloadUrl;

    @NonNull
    final NamedHandler callbackHandler;


  /*
   * Constructor
   */

    DownloadThread(@NonNull final URL downloadUrl, @NonNull final NamedHandler callbackHandler) {
      // Shared between the thread calling cancel and the download thread, hence atomic.
      cancelled = new AtomicBoolean(false);

      this.downloadUrl = downloadUrl;
      this.callbackHandler = callbackHandler;
    }


  /*
   * Private methods
   */

    private void notifyResult(@Nullable final DownloadError result) {
      log.debug("onPostExecute");
      // The isHeld check keeps release from being called on a lock that is no longer held.
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }
      if (result != null) {
        listener.onDownloadFailed(Downloader.this, result);
      } else {
        listener.onDownloadComplete(Downloader.this);
      }
    }


    /**
     * Posted rather than called directly, so progress reaches the listener on the callback
     * handler's thread, in the same queue as the final result.
     */
    private void publishProgress(final int progress) {
      callbackHandler.post(new Runnable()
      {
        @Override
        public void run() {
          listener.onProgressChanged(Downloader.this, progress);
        }
      });
    }


  /*
   * Public methods
   */

    public void cancel() {
      // run checks the flag between steps; the interrupt also wakes blocking reads that respond
      // with InterruptedIOException, which run likewise maps to CANCELLED.
      cancelled.set(true);
      interrupt();
    }


    @Override
    public void run() {
      log.debug("run");
      HttpURLConnection connection = null;
      InputStream input = null;
      DownloadError result = null;
      try {
        connection = HttpConnections.openConnection(downloadUrl);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.connect();
        // Checking after connect and again after getResponseCode catches a cancel that arrived
        // while those calls blocked.
        if (cancelled.get()) {
          throw new CancelledException();
        }

        final int code = connection.getResponseCode();
        if (cancelled.get()) {
          throw new CancelledException();
        }
        if (code != HttpURLConnection.HTTP_OK) {
          final String message = connection.getResponseMessage();
          log.error("run invalid response code", code, message, downloadUrl);
          result = DownloadError.SERVER_ERROR;
        } else {
          // Reports 0 before the first byte, so listeners see progress begin even when the length
          // is unknown.
          publishProgress(0);
          // -1 when the server gives no length; then no percentage beyond the initial 0 is
          // reported.
          final int length = connection.getContentLength();
          input = connection.getInputStream();
          final byte[] data = new byte[4096];
          long downloaded = 0;
          int read;
          // Starting at -1 means the first chunk is always reported, which can post 0 a second
          // time for a large body.
          int lastProgress = -1;
          while ( (read = input.read(data)) != -1 ) {
            // interrupted() also clears the thread's interrupt flag.
            if (interrupted() || cancelled.get()) {
              throw new CancelledException();
            }
            downloaded += read;
            if (length > 0) {
              // Computed in long so 100 * downloaded cannot overflow; with length 10000 and full
              // reads, this gives 40 after 4096 bytes, 81 after 8192 and 100 at 10000, each posted
              // once because only a rise is published.
              final int progress = (int) (100 * downloaded / length);
              if (progress > lastProgress) {
                lastProgress = progress;
                publishProgress(progress);
              }
            }
            output.write(data, 0, read);
          }
          // A cancel that lands after the last chunk is still reported as CANCELLED rather than
          // success.
          if (cancelled.get()) {
            throw new CancelledException();
          }
          log.debug("run download complete");
        }
      } catch (SocketTimeoutException ste) {
        log.error("run SocketTimeoutException", ste);
        result = DownloadError.CONNECTION_TIMEOUT;
      } catch (InterruptedIOException iie) {
        log.warn("run download cancelled");
        result = DownloadError.CANCELLED;
      } catch (IOException ioe) {
        log.error("run IOException", ioe);
        result = DownloadError.CONNECTION_ERROR;
      } catch (CancelledException ce) {
        log.warn("run download cancelled");
        result = DownloadError.CANCELLED;
      } finally {
        log.debug("run closing");
        if (input != null) {
          try {
            input.close();
          } catch (IOException e) {
            log.error("run close input error", e.getMessage());
            e.printStackTrace();
          }
        }
        try {
          output.close();
        } catch (IOException e) {
          log.error("run close output error", e.getMessage());
          e.printStackTrace();
          // A close failure only turns a success into CONNECTION_ERROR; an earlier error is kept.
          if (result == null) {
            result = DownloadError.CONNECTION_ERROR;
          }
        }
        if (connection != null) {
          connection.disconnect();
        }
      }
      // Copied into a final local for the anonymous Runnable; this single result post follows
      // every progress post from the thread.
      final DownloadError finalResult = result;
      callbackHandler.post(new Runnable()
      {
        @Override
        public void run() {
          notifyResult(finalResult);
        }
      });
    }

  }

}
