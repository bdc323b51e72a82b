/*
 * Drives a firmware upgrade of a connected watch as an event-driven state machine. A request gets
 * the image from a cached file or a download and strips its trailing two-byte CRC. It then asks
 * the watch to enter DFU mode, waits for it to restart and deliver DFU characteristics, sends
 * start and size commands, the CRC and the image in 20-byte chunks, and finally asks for
 * validation and a reset. Every input (host callbacks, downloader callbacks, incoming packets and
 * a periodic timer) becomes an Event that dispatchEvent hands to the current UpgradeState while
 * holding the SharedState lock. Each state's constructor performs its entry actions, and its
 * handleEvent installs the next state through setState. All states of one upgrade share a Session2
 * holding the downloader and image, and the final Result code is kept in SharedState for the
 * getters.
 */
package app.device.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.env.RunnablePoller;
import app.json.FileUtils;
import app.log.Log2;
import app.log.PrefixLogger;
import app.util2.TypeConverter;
import app.ble.queue.QueueResult;
import app.firmware.FirmwareVersion;
import app.download.Downloader;
import app.download.FileDownloader;
import app.packet.Packet;
import app.ble.dfu.response.DfuResponsePacket;
import app.ble.dfu.response.InitDfuParamsResponsePacket;
import app.ble.dfu.response.ReceiveFirmwareImageResponsePacket;
import app.ble.dfu.response.ReportReceivedSizeResponsePacket;
import app.ble.dfu.response.StartDfuResponsePacket;
import app.ble.dfu.response.ValidateFirmwareResponsePacket;
import app.fcp.response.GoToDfuModePacket;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class upgrades firmware from a URL. The file is cached on the local device, but the user must delete the cache
 * to force it to be reloaded.
 * <p>
 * The upgrade runs as a state machine: READY, DOWNLOADING, WAIT_COMMAND_RSP (go to DFU mode), RESTARTING,
 * WAIT_DFU_CHARS, WAIT_COMMAND_RSP (start DFU, init DFU params), FLASHING, WAIT_COMMAND_RSP (receive firmware image,
 * validate firmware), RECOVERING and back to READY.
 */
class FirmwareUpgrader extends FirmwareControlPointHelper {
   /**
    * Logger whose prefix is replaced with each state's name when that state is constructed, so log
    * lines show which state emitted them.
    */
   @NonNull
   private static final PrefixLogger LOG6 = new PrefixLogger("FCP_HelperGen3");

   /**
    * Limit on go-to-DFU retries when the watch reconnects without having delivered DFU
    * characteristics; compared with Session2.dfuMisses in WaitDfuCharsState.
    */
   private static final int MAX_RETRIES = 5;
   /**
    * Maximum bytes per data packet in FlashingState; the last chunk of an image may be shorter.
    */
   private static final int CHUNK_SIZE = 20;
   /**
    * Tick period for every state except FlashingState; the UpgradeState constructor sets it again
    * on each transition, undoing FlashingState's faster interval.
    */
   private static final int TICK_MS = 1000;
   /**
    * Compared with timer.getElapsedSeconds() in CommandResponseState, so the value is used as
    * seconds.
    */
   private static final long COMMAND_TIMEOUT_TICKS = 30;        // how long to wait for a command response to complete
   /**
    * Also the limit RecoveringState waits for a connection change, compared against elapsed
    * seconds in both places.
    */
   private static final long DFU_MODE_TIMEOUT_TICKS = 60;       // how long to wait for the watch to deliver DFU chars
   /**
    * Target ids passed to the write helpers: commands go to the control id, while the image size,
    * the CRC, data chunks and the report-size request go to the data id.
    */
   private static final int DFU_CONTROL_ID = 0x1531;
   private static final int DFU_DATA_ID = 0x1532;

   @NonNull
   private final Context context;

   /**
    * Periodic driver for timeouts and for the flashing loop: each run becomes a timer_tick event
    * and so executes the current state's handleEvent under the shared lock. It is declared before
    * shared so it already exists when SharedState builds the initial ReadyState, whose super
    * constructor calls timer.restart().
    */
   @NonNull
   private final RunnablePoller timer = RunnablePoller.create(TICK_MS, "FCP_HelperGen4", new Runnable() {
      @Override
      public void run() {
         // Ticks are not filtered here; each state decides whether a tick means logging, a timeout
         // or sending the next chunk.
         dispatchEvent(Event.timer_tick);
      }
   });

   /**
    * Lock and holder for the current state, the last result code and the DFU-characteristics flag;
    * every read or write of these three fields in this class happens inside synchronized (shared).
    */
   @NonNull
   private final SharedState shared = new SharedState();

   /**
    * Tick period used while flashing, so a data chunk can be sent about every 8 ms when no earlier
    * chunk is still pending.
    */
   private static final int POLL_INTERVAL_MS = 8;

   /**
    * Counter passed with each data write; incrementAndGet runs before use so the first value is 1,
    * and nothing in this class resets it between upgrades.
    */
   @NonNull
   private final AtomicInteger sequenceNumber = new AtomicInteger(0);

   /**
    * The context is kept for resolving the firmware cache file and for creating downloaders.
    */
   public FirmwareUpgrader(@NonNull Context context, @NonNull FirmwareControlPointHelper.FirmwareControlHost host) {
      super(host, 57346);
      this.context = context;
   }

   /**
    * WaitDfuCharsState sends this and then the image size, then waits in CommandResponseState(11)
    * for the StartDfuResponsePacket; returns false when the write result is not ok.
    */
   private boolean sendStartDfu() {
      LOG6.info("sendStartDFU");
      QueueResult result = writeByteTo(DFU_CONTROL_ID, StartDfuResponsePacket.getOpCode(), 11);
      final boolean success = result.isOk();
      LOG6.verboseOrError(success, "sendStartDFU", result);
      return success;
   }

   /**
    * CommandResponseState(12) maps the reply: success leads to RECOVERING with SUCCESS, a
    * CRC_ERROR response code to CMD_VALIDATE_CRC_FAILED and any other failure to
    * CMD_VALIDATE_FAILED.
    */
   private boolean sendValidateFirmware() {
      LOG6.info("sendValidateFirmware");
      QueueResult result = writeByteTo(DFU_CONTROL_ID, ValidateFirmwareResponsePacket.getOpCode(), 12);
      final boolean success = result.isOk();
      LOG6.verboseOrError(success, "sendValidateFirmware", result);
      return success;
   }

   /**
    * The new state's constructor has already run its entry actions (sends, timer restart) before
    * it becomes current here. This is normally called from inside handleEvent, which already holds
    * this lock; Java monitors are reentrant, so the nested synchronized block does not block.
    */
   private void setState(@NonNull UpgradeState s) {
      synchronized (shared) {
         shared.state = s;
      }
   }

   // this method will exit immediately, then complete asynchronously via events from the downloader.
   @NonNull
   private Result startDownload(@NonNull String url, @NonNull File destFile, @NonNull final Session2 session) {
      // download bytes from the URL and write to the specified file
      // onDownloadComplete executes when download completes.

      LOG6.info("startDownload", url, destFile);
      // The listener turns downloader callbacks into events for whichever state is current when
      // they arrive. Connection errors and connection timeouts both map to
      // DOWNLOAD_CONNECTION_ERR, and server errors to DOWNLOAD_SERVER_ERR.
      final FileDownloader downloader = new FileDownloader(url, destFile, context, new FileDownloader.FileDownloadListener() {
         @Override
         public void onDownloadComplete(@NonNull FileDownloader task, @NonNull File destFile) {
            LOG6.info("onDownloadComplete", destFile);
            dispatchEvent(Event.download_complete, destFile);
         }

         @Override
         public void onProgressChanged(@NonNull FileDownloader task, int progressPercent) {
            LOG6.info("onDownloadProgressChanged", progressPercent);
            dispatchEvent(Event.download_progress, progressPercent);
         }

         @Override
         public void onDownloadFailed(@NonNull FileDownloader task, @NonNull Downloader.DownloadError err) {
            LOG6.info("onDownloadFailed", err);
            switch (err) {
               case CONNECTION_ERROR:
               case CONNECTION_TIMEOUT:
                  dispatchEvent(Event.download_failed, Result.DOWNLOAD_CONNECTION_ERR);
                  break;

               case SERVER_ERROR:
                  dispatchEvent(Event.download_failed, Result.DOWNLOAD_SERVER_ERR);
                  break;

               case CANCELLED:
                  // a cancelled download dispatches no event.
                  break;

               default:
                  Log2.reportAssertion("Unexpected enum constant " + err);
                  break;
            }
         }
      });

      // Only the first downloader of a session is recorded; ReadyState cancels that one when the
      // upgrade ends, and DownloadingState clears it after a good download.
      if (session.downloadRequest == null)
         session.downloadRequest = downloader;

      // SUCCESS means only that the download began; completion or failure arrives later through
      // the listener, and the caller moves to DownloadingState on this result.
      if (downloader.start().isSuccess())
         return Result.SUCCESS;

      LOG6.error("startDownload the request to start download FAILED");
      return Result.DOWNLOAD_START_FAILED;
   }

   private void logUnexpectedEvent(Event event) {
      LOG6.error("Unexpected event", event);
   }

   private void logUnexpectedPacket(Packet packet) {
      LOG6.error("Unexpected packet", packet);
   }

   private FirmwareControlPointHelper.FirmwareControlHost getDeviceConnection() {
      return this.getHost();
   }

   /**
    * Single entry point for all events, so callbacks from the timer, the downloader and the
    * connection never run state logic concurrently. Only the user_upgrade branches return a code;
    * every other branch in every state returns null. Timer ticks are not logged because they
    * arrive every second, or every 8 ms while flashing.
    */
   @Nullable
   private Integer dispatchEvent(@NonNull Event event, @NonNull Object... args) {
      if (event != Event.timer_tick) {
         LOG6.verbose("handleEvent", event);
      }

      synchronized (shared) {
         // handleEvent may call setState, which replaces shared.state while this call is still
         // running on the old state object.
         return shared.state.handleEvent(event, args);
      }
   }

   private void ignoreEvent(Event event) {
      LOG6.debug("Ignoring event", event);
   }

   /**
    * Splits a file into image bytes and a trailing CRC. For a 10-byte file crcIdx is 8, the CRC is
    * bytes 8 and 9 and the image is bytes 0 to 7. A file that cannot be read or has two bytes or
    * fewer yields null, so a returned image has at least one data byte.
    */
   @Nullable
   private static FirmwareImage readFirmwareImage(@NonNull File file) {
      LOG6.info("readFirmwareData", file);

      byte[] firmwareData = FileUtils.readBytes(file);
      if (firmwareData != null && firmwareData.length > 2) {
         // The CRC data is the LAST 2 bytes of the file
         final int crcIdx = firmwareData.length - 2;
         byte[] crc = new byte[]{firmwareData[crcIdx], firmwareData[crcIdx + 1]};
         LOG6.info("readFirmwareData CRC", TypeConverter.toDisplayString(crc));
         byte[] imageData = Arrays.copyOfRange(firmwareData, 0, (firmwareData.length - 2));
         return new FirmwareImage(imageData, crc);
      } else {
         LOG6.error("readFirmwareData file read failed or file empty");
         return null;
      }
   }

   /**
    * Called only from RecoveringState after the watch reports successful validation.
    */
   private boolean sendActivateAndReset() {
      LOG6.info("sendActivateAndReset");

      QueueResult result = writeByteTo(DFU_CONTROL_ID, (byte) 0x05, 108);
      final boolean success = result.isOk();
      LOG6.verboseOrError(success, "sendActivateAndReset", result);
      return success;
   }

   /**
    * Sends one chunk, or the CRC, to the data id as request 109; FlashingState checks that same id
    * with hasPendingRequest to send one chunk at a time.
    */
   private boolean sendDataPacket(@NonNull byte[] dataChunk) {
      QueueResult result = sendWriteCommand(DFU_DATA_ID, dataChunk, 109, sequenceNumber.incrementAndGet());
      final boolean success = result.isOk();
      if (!success) {
         LOG6.error("sendDfuDataPacket", result);
      }
      return success;
   }

   /**
    * Used when the watch may be exposing DFU characteristics: on failed recovery after
    * charsReceived was set, and when those characteristics appear in READY, DOWNLOADING or
    * RECOVERING.
    */
   private boolean sendExitDfu() {
      LOG6.info("sendExitDfu");
      final byte resetParam = 0x31;
      QueueResult result = writeByteTo(DFU_CONTROL_ID, resetParam, 107);
      return result.isOk();
   }

   // Asks the watch to restart into DFU mode.
   private boolean sendGoToDfuMode() {
      // The watch's reply is handled as packet type 32 by CommandResponseState(32).
      LOG6.info("sendGoToDfuModeRequest");
      QueueResult result = writeByte((byte) 0x80, 113);
      return result.isOk();
   }

   // Asks the watch to restart.
   private boolean sendRebootRequest() {
      // Used by RestartingState on entry and on cancel, and by RecoveringState when no DFU
      // characteristics were seen during this upgrade.
      LOG6.info("sendRebootRequest");
      QueueResult result = writeByte((byte) 0x08, 105);
      final boolean success = result.isOk();
      LOG6.verboseOrError(success, "sendRebootRequest", result);
      return success;
   }

   /**
    * Example: length 70000 (0x11170) is sent as 0x70, 0x11, 0x01, 0x00. Only the low 32 bits are
    * sent, and the caller passes the image length without the CRC.
    */
   private boolean sendImageSize(long length) {
      LOG6.info("sendImageSize", length);
      // 4 byte UNSIGNED little endian.
      byte[] bytes = new byte[]{
         (byte) length,
         (byte) (length >> 8),
         (byte) (length >> 16),
         (byte) (length >> 24)};

      QueueResult result = writeBytesTo(DFU_DATA_ID, bytes, 140);
      return result.isOk();
   }

   /**
    * Sent once the start-DFU response succeeds and followed at once by the CRC as a data packet;
    * the reply is awaited as packet type 8.
    */
   private boolean sendInitDfuParams() {
      LOG6.info("sendInitDfuParams");
      QueueResult result = writeByteTo(DFU_CONTROL_ID, InitDfuParamsResponsePacket.getOpCode(), 8);
      final boolean success = result.isOk();
      LOG6.verboseOrError(success, "sendEndInitDfuParams", result);
      return success;
   }

   /**
    * First sent as flashing begins, then resent about every five seconds while
    * CommandResponseState(9) waits for its reply.
    */
   private boolean sendReceiveFirmwareImage() {
      LOG6.info("sendReceiveFirmwareImage");
      QueueResult result = writeByteTo(DFU_CONTROL_ID, ReceiveFirmwareImageResponsePacket.getOpCode(), 9);
      final boolean success = result.isOk();
      LOG6.verboseOrError(success, "sendReceiveFirmwareImage", result);
      return success;
   }

   /**
    * A type 10 reply is only logged by CommandResponseState and causes no transition.
    */
   private boolean sendReportReceivedSize() {
      LOG6.info("sendReportReceivedSize");
      QueueResult result = writeByteTo(DFU_DATA_ID, ReportReceivedSizeResponsePacket.getOpCode(), 10);
      final boolean success = result.isOk();
      LOG6.verboseOrError(success, "sendReportReceivedSize", result);
      return success;
   }

   // called when the DFU characteristics of the watch have been received.
   public void onDfuCharacteristicsReceived() {
      // Turns the host's notice into an event. WaitDfuCharsState records it in
      // shared.charsReceived, and READY, DOWNLOADING and RECOVERING answer it with an exit-DFU
      // command.
      LOG6.info("setDfuCharacteristicsRcvd");
      dispatchEvent(Event.dfu_characteristics_received);
   }

   /**
    * Starts an upgrade. Only ReadyState begins one; every other state returns 16. Every state
    * returns a non-null code for user_upgrade, so the unboxing into int receives a value. A 0
    * clears the stored result, so getFirmwareVersion reads null while the upgrade runs. A nonzero
    * code replaces whatever a nested ReadyState stored: an unreadable cache file leaves 18, not
    * 11.
    */
   @Override
   public int writeControlPoint(FirmwareVersion firmwareVersion) {
      LOG6.info("upgradeFirmware", firmwareVersion);

      int result = dispatchEvent(Event.user_upgrade, firmwareVersion);
      synchronized (shared) {
         // clear the result
         if (result == 0)
            shared.result = null;
         else
            shared.result = result;
      }
      return result;
   }

   /**
    * Reports the current state's start percent: -1 in READY and DOWNLOADING, 0 while restarting or
    * waiting for DFU characteristics or a command reply, the chunk progress while flashing, and
    * 100 while recovering.
    */
   @Override
   public int getControlPointStatus() {
      synchronized (shared) {
         return shared.state.getStartPercent();
      }
   }

   /**
    * The last result code: null while an upgrade started with 0 is running, otherwise a Result
    * code or the code returned to a refused request.
    */
   @Nullable
   @Override
   public Integer getFirmwareVersion() {
      synchronized (shared) {
         return shared.result;
      }
   }

   /**
    * The download percent in DOWNLOADING, -1 in READY and 100 in every other state.
    */
   @Override
   public int getUpgradeProgress() {
      synchronized (shared) {
         return shared.state.getProgressPercent();
      }
   }

   /**
    * DOWNLOADING and RESTARTING go to READY (RESTARTING after another reboot request). The waiting
    * and flashing states go to RECOVERING, and READY and RECOVERING ignore the cancel.
    */
   @Override
   public void resetControlPoint() {
      LOG6.info("cancelFirmwareUpgrade");
      dispatchEvent(Event.user_cancel);
   }

   /**
    * False only in READY, so true whenever an upgrade or its recovery is under way.
    */
   @Override
   public boolean isFirmwareReady() {
      synchronized (shared) {
         return shared.state.isWaiting();
      }
   }

   /**
    * RESTARTING ignores a connect, WAIT_DFU_CHARS uses it to decide whether DFU mode was reached,
    * and RECOVERING returns to READY on it.
    */
   @Override
   protected void onConnected() {
      dispatchEvent(Event.device_connected);
   }

   @Override
   protected void onTransitionStart() {
      LOG6.info("onDeviceNotConnected");
      // RESTARTING treats the disconnect as the watch restarting, while DOWNLOADING, the command
      // wait and FLASHING end the upgrade on it.
      dispatchEvent(Event.device_disconnected);
   }

   @Override
   public void processPacket(@NonNull Packet packet) {
      // Forwards only the response types that CommandResponseState can wait for (8 to 12 and 32);
      // other packet types are dropped here.
      switch (packet.getType()) {
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 32:
            LOG6.info("processPacket", packet);
            dispatchEvent(Event.command_response_received, packet);
            break;
      }
   }

   @Override
   protected void clearListeners() {
      // do nothing.
   }

   /**
    * Inputs to the state machine. Every state's handleEvent has a case for each of the ten
    * constants, so its default branch is reached only if a constant is added.
    */
   private enum Event {
      command_response_received,
      device_connected,
      device_disconnected,
      download_complete,
      download_failed,
      download_progress,
      dfu_characteristics_received,
      timer_tick,
      user_cancel,
      user_upgrade
   }

   /**
    * Outcome of an upgrade. Several constants share one numeric code (every cancel maps to 17,
    * every command failure to 4), so the code given to the host identifies a category, while the
    * constant name appears in logs and in the RECOVERING state name.
    */
   private enum Result {
      CANCEL_DOWNLOADING(17),
      CANCEL_FLASHING(17),
      CANCEL_RESTARTING(17),
      CANCEL_WAITING_DFU(17),
      CANCEL_WAITING_RSP(17),

      CMD_GOTODFU_FAILED(4),
      CMD_GOTODFU_TIMEOUT(6),
      CMD_INITDFU_FAILED(4),
      CMD_INITDFU_TIMEOUT(6),
      CMD_RECFWIMG_FAILED(4),
      CMD_RECFWIMG_FAILED_FLASH(4),
      CMD_RECFWIMG_TIMEOUT(6),
      CMD_REPORTSIZE_TIMEOUT(6),
      CMD_STARTDFU_FAILED(4),
      CMD_STARTDFU_FAILED_FLASH(4),
      CMD_STARTDFU_TIMEOUT(6),
      CMD_VALIDATE_CRC_FAILED(4),
      CMD_VALIDATE_FAILED(4),
      CMD_VALIDATE_TIMEOUT(6),

      DFU_MODE_FAILED(5),
      DFU_MODE_TIMEOUT(5),
      DISCON_DOWNLOADING(2),
      DISCON_FLASHING(2),
      DISCON_WAITING_RSP(2),
      DOWNLOAD_CONNECTION_ERR(7),
      DOWNLOAD_SERVER_ERR(8),
      DOWNLOAD_START_FAILED(7),
      FW_FILE_ERROR(11),

      SUCCESS(0);

      private final int code;

      /**
       * The code is what ReadyState stores in shared.result and passes to
       * notifyFirmwareUpgradeFailed.
       */
      Result(int code) {
         this.code = code;
      }

      int getCode() {
         return code;
      }

      boolean isSuccess() {
         return this == SUCCESS;
      }
   }

   /**
    * The result-reporting ReadyState constructor switches to a fresh instance, so the retry count,
    * the image and the downloader never carry over to the next upgrade.
    */
   private static class Session2 {
      // Status information about the firmware upgrade request.
      // This is shared by all states in the state machine.
      @Nullable
      FileDownloader downloadRequest;

      @Nullable
      FirmwareImage image;

      /**
       * Counts reconnects without DFU characteristics. With MAX_RETRIES at 5, misses 1 to 5
       * trigger another go-to-DFU request and the sixth ends in DFU_MODE_FAILED.
       */
      int dfuMisses = 0;
   }

   /**
    * The image being sent: offset and remaining always sum to data.length, because FlashingState
    * changes both by the same chunk size.
    */
   private static class FirmwareImage {
      int offset = 0;

      @NonNull
      byte[] data;

      int remaining;

      @NonNull
      byte[] crc;

      FirmwareImage(@NonNull byte[] data, @NonNull byte[] crc) {
         this.data = data;
         this.remaining = data.length;
         this.crc = crc;
      }
   }

   /**
    * Inner class so its constructor can build the initial ReadyState. That state uses the
    * one-argument constructor because the outer shared field is not assigned until this
    * constructor returns, and the other ReadyState constructor writes to shared.
    */
   private class SharedState {
      @Nullable
      Integer result;

      boolean charsReceived = false;

      @NonNull
      UpgradeState state;

      public SharedState() {
         this.state = new ReadyState(new Session2());
      }
   }

   /**
    * Base of every state. Its constructor is the entry action they all share: it renames the log
    * prefix, calls timer.restart() and resets the interval to TICK_MS. Each state's elapsed-second
    * checks rely on that restart, and the reset means FLASHING's 8 ms interval does not carry into
    * the next state.
    */
   private abstract class UpgradeState {
      @NonNull
      final Session2 session;

      public UpgradeState(@NonNull Session2 session, @NonNull String name) {
         LOG6.info("goto", name);
         LOG6.setPrefix(name);
         this.session = session;
         timer.restart();
         timer.setInterval(TICK_MS);
      }

      /**
       * Only ReadyState overrides this to return false.
       */
      public boolean isWaiting() {
         return true;
      }

      /**
       * Values reported through getUpgradeProgress and getControlPointStatus respectively.
       */
      abstract int getProgressPercent();

      abstract int getStartPercent();

      /**
       * Runs under the shared lock; returns a status code only for user_upgrade.
       */
      @Nullable
      abstract Integer handleEvent(@NonNull Event event, @NonNull Object[] args);
   }

   /**
    * Waits for one reply whose packet type equals commandId, then sends the next command and
    * chooses the next state; cancel, disconnect and a 30 second timeout also end the wait.
    */
   private class CommandResponseState extends UpgradeState {
      final int commandId;

      public CommandResponseState(int packetOpCode, @NonNull Session2 session) {
         super(session, "WAIT_COMMAND_RSP-" + packetOpCode);
         this.commandId = packetOpCode;
      }

      @Override
      int getProgressPercent() {
         return 100;
      }

      @Override
      int getStartPercent() {
         return 0;
      }

      @Nullable
      @Override
      Integer handleEvent(@NonNull Event event, @NonNull Object[] args) {
         switch (event) {
            case download_progress:
            case download_complete:
            case download_failed:
               logUnexpectedEvent(event);
               break;

            case dfu_characteristics_received:
               logUnexpectedEvent(event);
               break;

            case user_cancel:
               // Cancelling while any expected reply is pending goes to RECOVERING, which sends
               // activate, exit-DFU or reboot on entry.
               switch (commandId) {
                  case 12:
                  case 10:
                  case 9:
                  case 8:
                  case 11:
                  case 32:
                     setState(new RecoveringState(Result.CANCEL_WAITING_RSP, session));
                     break;

                  default:
                     Log2.reportAssertion("Unexpected command response");
                     break;
               }
               break;

            case device_disconnected:
               // A disconnect goes straight to READY, skipping RECOVERING and its reset commands.
               switch (commandId) {
                  case 12:
                  case 10:
                  case 9:
                  case 8:
                  case 11:
                  case 32:
                     setState(new ReadyState(Result.DISCON_WAITING_RSP, session));
                     break;

                  default:
                     Log2.reportAssertion("Unexpected command response");
                     break;
               }
               break;

            case user_upgrade:
               // User is already trying to download/flash firmware.
               return 16;

            case device_connected:
               logUnexpectedEvent(event);
               break;

            case command_response_received:
               Packet packet = (Packet) args[0];
               // A reply of another type is only logged, so it does not move this state.
               if (packet.isType(commandId)) {
                  switch (commandId) {
                     case 12:
                        final ValidateFirmwareResponsePacket vfPacket = (ValidateFirmwareResponsePacket) packet;
                        if (vfPacket.isSuccess()) {
                           setState(new RecoveringState(Result.SUCCESS, session));
                        } else {
                           LOG6.error(vfPacket);
                           if (vfPacket.getResponseCode() == DfuResponsePacket.ResponseCode.CRC_ERROR) {
                              setState(new RecoveringState(Result.CMD_VALIDATE_CRC_FAILED, session));
                           } else {
                              setState(new RecoveringState(Result.CMD_VALIDATE_FAILED, session));
                           }
                        }
                        break;

                     // Only logged; no state change follows this reply.
                     case 10:
                        ReportReceivedSizeResponsePacket rrsPacket = (ReportReceivedSizeResponsePacket) packet;
                        LOG6.info(rrsPacket);
                        break;

                     case 9:
                        ReceiveFirmwareImageResponsePacket rfiPacket =
                           (ReceiveFirmwareImageResponsePacket) packet;
                        if (rfiPacket.isSuccess()) {
                           LOG6.info("receiveFirmwarePacket OK");

                           // start the validation phase
                           sendValidateFirmware();
                           setState(new CommandResponseState(12, session));
                        } else {
                           LOG6.error("receiveFirmwarePacket failed");
                           setState(new RecoveringState(Result.CMD_RECFWIMG_FAILED, session));
                        }
                        break;

                     case 8:
                        InitDfuParamsResponsePacket idfupPacket = (InitDfuParamsResponsePacket) packet;
                        if (idfupPacket.isSuccess()) {
                           // FlashingState's first tick sends the first chunk after this request
                           // has been queued.
                           sendReceiveFirmwareImage();
                           setState(new FlashingState(session));
                        } else {
                           LOG6.error("initDfuParamsPacket failed");
                           setState(new RecoveringState(Result.CMD_INITDFU_FAILED, session));
                        }
                        break;

                     case 11:
                        StartDfuResponsePacket sdfuPacket = (StartDfuResponsePacket) packet;
                        if (sdfuPacket.isSuccess()) {
                           // Order here is init params, then the CRC as a data packet, then the
                           // wait for type 8. session.image was set before the go-to-DFU request,
                           // so it is non-null on this path.
                           sendInitDfuParams();
                           byte[] crc = session.image.crc;
                           sendDataPacket(crc);
                           setState(new CommandResponseState(8, session));
                        } else {
                           LOG6.error("startDfuPacket failed");
                           setState(new RecoveringState(Result.CMD_STARTDFU_FAILED, session));
                        }
                        break;

                     // response to the request for the watch to go into DFU mode.
                     case 32:
                        GoToDfuModePacket gotoDfuPacket = (GoToDfuModePacket) packet;
                        if (gotoDfuPacket.isSuccess()) {
                           // RestartingState's constructor sends the reboot request on entry.
                           setState(new RestartingState(session));
                        } else {
                           // A refused go-to-DFU request goes straight to READY, skipping
                           // recovery.
                           setState(new ReadyState(Result.CMD_GOTODFU_FAILED, session));
                        }
                        break;

                     default:
                        Log2.reportAssertion("Unexpected command response");
                        break;
                  }
               } else {
                  logUnexpectedPacket(packet);
               }
               break;

            case timer_tick:
               // With one-second ticks, elapsedSec % 5 == 0 holds at 0, 5, 10 and so on, so the
               // status log and the receive-image resend happen about every five seconds.
               final long elapsedSec = timer.getElapsedSeconds();
               if (elapsedSec % 5 == 0) {
                  LOG6.info("Still WAIT_COMMAND_RSP", commandId, "...");

                  // repeat the receive firmware image command while waiting for its response
                  if (commandId == 9) {
                     sendReceiveFirmwareImage();
                  }
               }

               // At 30 seconds each expected command has its own timeout Result, and each goes to
               // RECOVERING, including the go-to-DFU wait.
               if (elapsedSec >= COMMAND_TIMEOUT_TICKS) {
                  LOG6.error("TIMEOUT");
                  switch (commandId) {
                     case 12:
                        setState(new RecoveringState(Result.CMD_VALIDATE_TIMEOUT, session));
                        break;

                     case 10:
                        setState(new RecoveringState(Result.CMD_REPORTSIZE_TIMEOUT, session));
                        break;

                     case 9:
                        setState(new RecoveringState(Result.CMD_RECFWIMG_TIMEOUT, session));
                        break;

                     case 8:
                        setState(new RecoveringState(Result.CMD_INITDFU_TIMEOUT, session));
                        break;

                     case 11:
                        setState(new RecoveringState(Result.CMD_STARTDFU_TIMEOUT, session));
                        break;

                     case 32:
                        setState(new RecoveringState(Result.CMD_GOTODFU_TIMEOUT, session));
                        break;

                     default:
                        Log2.reportAssertion("Unexpected command response");
                        break;
                  }
               }
               break;

            default:
               Log2.reportAssertion("Unexpected enum constant " + event);
               break;
         }
         return null;
      }
   }

   /**
    * Final phase after success or failure. On entry it warns the command channel, then asks the
    * watch to activate the new image, leave DFU mode or reboot. It then waits for the link to drop
    * or return before READY reports the Result chosen here.
    */
   private class RecoveringState extends UpgradeState {
      @NonNull
      final Result result;

      public RecoveringState(@NonNull Result result, @NonNull Session2 session) {
         super(session, "RECOVERING-" + result);
         this.result = result;
         LOG6.info("State6_RECOVERING setCharChangeImminent");
         getHelper().getCommandChannel().setCharChangeImminent("FWU COMPLETE");
         if (result.isSuccess()) {
            // Reset to activate the new firmware.
            LOG6.info("State6_RECOVERING", result, "sendActivateAndReset");
            sendActivateAndReset();
         } else {
            // The flag set in WAIT_DFU_CHARS picks the command: a watch that delivered DFU
            // characteristics is told to exit DFU, otherwise it is asked to reboot.
            final boolean charsReceived;
            synchronized (shared) {
               charsReceived = shared.charsReceived;
            }
            if (charsReceived) {
               LOG6.warn("State6_RECOVERING", result, "DFU chars rcvd, sendExitDfu");
               sendExitDfu();
            } else {
               LOG6.warn("State6_RECOVERING", result, "no DFU chars, sendRebootRequest");
               sendRebootRequest();
            }
         }
      }

      @Override
      int getProgressPercent() {
         return 100;
      }

      @Override
      int getStartPercent() {
         return 100;
      }

      @Nullable
      @Override
      Integer handleEvent(@NonNull Event event, @NonNull Object[] args) {
         switch (event) {
            case dfu_characteristics_received:
               logUnexpectedEvent(event);
               sendExitDfu();
               break;

            case download_progress:
            case download_complete:
            case download_failed:
               logUnexpectedEvent(event);
               break;

            case command_response_received:
               logUnexpectedEvent(event);
               break;

            case user_cancel:
               ignoreEvent(event);
               break;

            case device_disconnected:
               // Either connection change ends recovery with the Result chosen on entry.
               setState(new ReadyState(result, session));
               break;

            case device_connected:
               setState(new ReadyState(result, session));
               break;

            case user_upgrade:
               // an upgrade is already in progress
               return 16;

            // Waits up to 60 seconds. On the tick whose elapsed value is exactly 20 it sets the
            // device name through the command channel, and at 60 it reports the result without
            // having seen a connection change.
            case timer_tick:
               final long elapsedSec = timer.getElapsedSeconds();
               if (elapsedSec >= DFU_MODE_TIMEOUT_TICKS) {
                  LOG6.error("TIMEOUT, recovering");
                  setState(new ReadyState(result, session));
               } else if (elapsedSec == 20) {
                  // issue the interrupt
                  LOG6.error("TIMEOUT waiting for disconnect, interrupt", elapsedSec);
                  getHelper().getCommandChannel().setDeviceName("FWU RECOVERY TIMEOUT");
               } else {
                  if (elapsedSec % 5 == 0) {
                     LOG6.verbose("still waiting for disconnect");
                  }
               }
               break;

            default:
               Log2.reportAssertion("Unexpected enum constant " + event);
               break;
         }
         return null;
      }

   }

   /**
    * Streams the image. Each tick sends at most one 20-byte chunk, only when no earlier data write
    * (request 109) is still pending, and moves to CommandResponseState(9) once every byte has been
    * sent.
    */
   private class FlashingState extends UpgradeState {
      private int progressPercent;

      public FlashingState(@NonNull Session2 session) {
         super(session, "FLASHING");
         LOG6.info("setPollTimeMs", POLL_INTERVAL_MS);
         // Fast ticks drive the chunk loop; the next state's constructor restores TICK_MS.
         timer.setInterval(POLL_INTERVAL_MS);
      }

      @Override
      int getProgressPercent() {
         return 100;
      }

      @Override
      public int getStartPercent() {
         return progressPercent;
      }

      @Nullable
      @Override
      Integer handleEvent(@NonNull Event event, @NonNull Object[] args) {
         switch (event) {
            case user_cancel:
               setState(new RecoveringState(Result.CANCEL_FLASHING, session));
               break;

            case download_progress:
            case download_complete:
            case download_failed:
               logUnexpectedEvent(event);
               break;

            case dfu_characteristics_received:
               logUnexpectedEvent(event);
               break;

            case device_disconnected:
               setState(new RecoveringState(Result.DISCON_FLASHING, session));
               break;

            case user_upgrade:
               // an upgrade is already in progress
               return 16;

            case device_connected:
               logUnexpectedEvent(event);
               break;

            case command_response_received:
               Packet packet = (Packet) args[0];
               // Only failed replies end flashing; a successful type 9 or 11 arriving now is
               // logged and ignored.
               switch (packet.getType()) {
                  case 9:
                     ReceiveFirmwareImageResponsePacket rfiPacket =
                        (ReceiveFirmwareImageResponsePacket) packet;
                     if (rfiPacket.isSuccess()) {
                        logUnexpectedPacket(packet);
                     } else {
                        LOG6.error("recieveFirmwareImage failed");
                        setState(new RecoveringState(Result.CMD_RECFWIMG_FAILED_FLASH, session));
                     }
                     break;

                  case 11:
                     StartDfuResponsePacket sdfuPacket = (StartDfuResponsePacket) packet;
                     if (sdfuPacket.isSuccess()) {
                        logUnexpectedPacket(packet);
                     } else {
                        LOG6.error("startDfuPacket failed");
                        setState(new RecoveringState(Result.CMD_STARTDFU_FAILED_FLASH, session));
                     }
                     break;

                  default:
                     logUnexpectedPacket(packet);
                     break;
               }
               break;

            case timer_tick:
               final FirmwareImage image = session.image;
               if (image == null) {
                  LOG6.error("handleEvent", event, "no flashHelper");
                  break;
               }

               // Skipping the tick keeps at most one request 109 pending at a time.
               if (getHelper().getCommandChannel().hasPendingRequest(109)) {
                  // wait for DFU_DataPacket send to complete before sending another.
                  LOG6.verbose("handleEvent wait for DFU_DataPacket send");
                  break;
               }
               if (image.remaining > 0) {
                  // For a 45-byte image the ticks send 20, 20 and 5 bytes and report 44, 88 and
                  // 100 percent, by integer division of offset times 100 by 45.
                  int chunkSize = Math.min(image.remaining, CHUNK_SIZE);
                  byte[] chunk = Arrays.copyOfRange(image.data, image.offset, image.offset + chunkSize);
                  image.offset += chunkSize;
                  image.remaining -= chunkSize;
                  sendDataPacket(chunk);

                  int progressPercent = image.offset * 100 / image.data.length;
                  // The host is notified only when the whole-number percent changes, not on every
                  // chunk.
                  if (progressPercent != this.progressPercent) {
                     this.progressPercent = progressPercent;
                     notifyFirmwareFlashProgressChanged(progressPercent, false);
                  }
               }

               // all data sent, wait for the receive firmware image response.
               if (image.remaining == 0)
                  setState(new CommandResponseState(9, session));
               break;

            default:
               Log2.reportAssertion("Unexpected enum constant " + event);
               break;
         }
         return null;
      }

   }

   /**
    * Waits for the restarted watch to reconnect and records whether DFU characteristics were
    * delivered before that; the reconnect then decides between starting DFU and repeating the
    * go-to-DFU request.
    */
   private class WaitDfuCharsState extends UpgradeState {
      public WaitDfuCharsState(@NonNull Session2 session) {
         super(session, "WAIT_DFU_CHARS");
      }

      @Override
      int getProgressPercent() {
         return 100;
      }

      @Override
      int getStartPercent() {
         return 0;
      }

      @Nullable
      @Override
      Integer handleEvent(@NonNull Event event, @NonNull Object[] args) {
         switch (event) {
            case download_progress:
            case download_complete:
            case download_failed:
               logUnexpectedEvent(event);
               break;

            case dfu_characteristics_received:
               synchronized (shared) {
                  shared.charsReceived = true;
               }
               LOG6.info("handleEvent", event, "wait for device_connected");
               break;

            case command_response_received:
               logUnexpectedEvent(event);
               break;

            case user_cancel:
               setState(new RecoveringState(Result.CANCEL_WAITING_DFU, session));
               break;

            case device_disconnected:
               ignoreEvent(event);
               break;

            case user_upgrade:
               // an upgrade is already in progress
               return 16;

            case device_connected:
               final boolean charsRcvd;
               final long fileSize;
               synchronized (shared) {
                  charsRcvd = shared.charsReceived;
                  // Image length without the CRC; session.image was set before the first go-to-DFU
                  // request.
                  fileSize = session.image.data.length;
               }
               LOG6.infoOrError(charsRcvd, "dfuCharsDelivered", charsRcvd);
               if (charsRcvd) {
                  // The start-DFU command and the image size are both sent before waiting for the
                  // type 11 reply.
                  sendStartDfu();
                  sendImageSize(fileSize);
                  setState(new CommandResponseState(11, session));
               } else {
                  // Not in DFU mode: request DFU mode again, up to MAX_RETRIES times.
                  ++session.dfuMisses;
                  // A retry goes back through CommandResponseState(32) and RESTARTING with the
                  // same session, so the miss count keeps growing across retries.
                  if (session.dfuMisses <= MAX_RETRIES) {
                     LOG6.error("not in DFU mode, restart procedure", session.dfuMisses);
                     sendGoToDfuMode();
                     setState(new CommandResponseState(32, session));
                  } else {
                     LOG6.error("not in DFU mode, max retries reached", session.dfuMisses);
                     setState(new ReadyState(Result.DFU_MODE_FAILED, session));
                  }
               }
               break;

            case timer_tick:
               final long elapsedSec = timer.getElapsedSeconds();
               if (elapsedSec % 5 == 0) {
                  LOG6.info("Still waiting...");
               }
               // After 60 seconds without a reconnect, recovery chooses exit-DFU or reboot based
               // on charsReceived.
               if (elapsedSec >= DFU_MODE_TIMEOUT_TICKS) {
                  LOG6.error("TIMEOUT");
                  setState(new RecoveringState(Result.DFU_MODE_TIMEOUT, session));
               }
               break;

            default:
               Log2.reportAssertion("Unexpected enum constant " + event);
               break;
         }
         return null;
      }

   }

   /**
    * Entered once the watch accepts the go-to-DFU request. On entry it warns the command channel
    * and sends a reboot, then waits for the disconnect before waiting for DFU characteristics.
    */
   private class RestartingState extends UpgradeState {
      public RestartingState(@NonNull Session2 session) {
         super(session, "RESTARTING");
         LOG6.info("State3_RESTARTING setCharChangeImminent");
         getHelper().getCommandChannel().setCharChangeImminent("FWU STARTING");
         LOG6.info("State3_RESTARTING sendRebootRequest");
         sendRebootRequest();
      }

      @Override
      int getProgressPercent() {
         return 100;
      }

      @Override
      int getStartPercent() {
         return 0;
      }

      @Nullable
      @Override
      Integer handleEvent(@NonNull Event event, @NonNull Object[] args) {
         switch (event) {
            case dfu_characteristics_received:
               logUnexpectedEvent(event);
               break;

            case download_progress:
            case download_complete:
            case download_failed:
               logUnexpectedEvent(event);
               break;

            case command_response_received:
               logUnexpectedEvent(event);
               break;

            case user_cancel:
               // A reboot request is sent again on cancel before READY reports CANCEL_RESTARTING.
               sendRebootRequest();
               setState(new ReadyState(Result.CANCEL_RESTARTING, session));
               break;

            case device_disconnected:
               // wait for the watch to restart in to DFU mode
               setState(new WaitDfuCharsState(session));
               break;

            case device_connected:
               ignoreEvent(event);
               break;

            case user_upgrade:
               // an upgrade is already in progress
               return 16;

            case timer_tick:
               // The 20 and 60 second checks use equality, so each acts only on a tick whose
               // elapsed value matches exactly.
               final long elapsedSec = timer.getElapsedSeconds();
               if (elapsedSec == 60) {
                  LOG6.error("TIMEOUT, recovering");
                  setState(new RecoveringState(Result.DFU_MODE_FAILED, session));
               } else if (elapsedSec == 20) {
                  // issue the interrupt
                  LOG6.error("TIMEOUT waiting for disconnect, interrupt", elapsedSec);
                  getHelper().getCommandChannel().setDeviceName("FWU RESTART TIMEOUT");
               } else {
                  if (elapsedSec % 5 == 0) {
                     LOG6.verbose("still waiting for disconnect");
                  }
               }
               break;

            default:
               Log2.reportAssertion("Unexpected enum constant " + event);
               break;
         }
         return null;
      }
   }

   /**
    * Tracks the download started by ReadyState; the host is notified only when the percent
    * changes.
    */
   private class DownloadingState extends UpgradeState {
      private int progressPercent = 0;

      public DownloadingState(@NonNull Session2 session) {
         super(session, "DOWNLOADING");
      }

      @Override
      public int getProgressPercent() {
         return progressPercent;
      }

      @Override
      int getStartPercent() {
         return -1;
      }

      @Nullable
      @Override
      Integer handleEvent(@NonNull Event event, @NonNull Object[] args) {
         switch (event) {
            case download_progress:
               Integer downloadPercent = (Integer) args[0];
               if (downloadPercent != progressPercent) {
                  this.progressPercent = downloadPercent;
                  notifyFirmwareDownloadProgressChanged(this.progressPercent, false);
               }
               break;

            case download_failed:
               // The listener passes the mapped Result as the event argument.
               Result result = (Result) args[0];
               setState(new ReadyState(result, session));
               break;

            case download_complete:
               File fromFile = (File) args[0];
               FirmwareImage image = readFirmwareImage(fromFile);
               if (image != null) {
                  // Clearing the request keeps a later READY from cancelling a downloader that has
                  // already finished.
                  session.downloadRequest = null;
                  session.image = image;

                  // update download progress
                  notifyFirmwareDownloadProgressChanged(100, true);
                  notifyFirmwareFlashProgressChanged(0, false);

                  // From here the path matches the cached-file path in ReadyState: go-to-DFU
                  // request, then the wait for packet type 32.
                  sendGoToDfuMode();
                  setState(new CommandResponseState(32, session));
               } else {
                  LOG6.error("failed to read bytes from", fromFile);
                  setState(new ReadyState(Result.FW_FILE_ERROR, session));
               }
               break;

            case user_cancel:
               // Entering READY cancels the downloader recorded in the session; the listener sends
               // no event for a cancelled download.
               setState(new ReadyState(Result.CANCEL_DOWNLOADING, session));
               break;

            case device_disconnected:
               setState(new ReadyState(Result.DISCON_DOWNLOADING, session));
               break;

            case device_connected:
               logUnexpectedEvent(event);
               break;

            case dfu_characteristics_received:
               logUnexpectedEvent(event);
               sendExitDfu();
               break;

            case command_response_received:
               logUnexpectedEvent(event);
               break;

            case user_upgrade:
               // an upgrade is already in progress
               return 16;

            case timer_tick:
               if (timer.getElapsedSeconds() % 5 == 0) {
                  LOG6.info("Still DOWNLOADING...");
               }
               break;

            default:
               Log2.reportAssertion("Unexpected enum constant " + event);
               break;
         }
         return null;
      }

   }

   /**
    * Idle state. The two-argument constructor ends an upgrade. It switches to a fresh Session2,
    * stores the result code and clears charsReceived. It then cancels any recorded download, stops
    * the timer and tells the host of the success or the failure code.
    */
   private class ReadyState extends UpgradeState {
      public ReadyState(@NonNull Result result, @NonNull Session2 session) {
         // super receives a new Session2; the parameter session is still read below for its
         // downloader and dfuMisses.
         super(new Session2(), "READY");
         LOG6.infoOrError(result.isSuccess(), "goto READY", result);

         // store the result of the finished upgrade
         synchronized (shared) {
            shared.result = result.getCode();
            shared.charsReceived = false;
         }

         FileDownloader request = session.downloadRequest;
         if (request != null) {
            request.cancel();
         }
         LOG6.info("goto READY dfuMisses=", session.dfuMisses);
         // Stops the timer that the super constructor restarted, so READY, which has no timeouts,
         // does not keep ticking.
         timer.stop();
         if (result.isSuccess()) {
            notifyFirmwareFlashProgressChanged(100, true);
         } else {
            notifyFirmwareUpgradeFailed(result.getCode());
         }
      }

      /**
       * Used only for the initial state, built while shared is still being constructed, so it does
       * not touch shared.
       */
      public ReadyState(@NonNull Session2 session) {
         super(session, "READY");
         timer.stop();
      }

      @Override
      int getProgressPercent() {
         return -1;
      }

      @Override
      int getStartPercent() {
         return -1;
      }

      @Override
      public boolean isWaiting() {
         return false;
      }

      @Nullable
      @Override
      Integer handleEvent(@NonNull Event event, @NonNull Object[] args) {
         switch (event) {
            case download_progress:
            case download_complete:
            case download_failed:
               logUnexpectedEvent(event);
               break;

            case dfu_characteristics_received:
               logUnexpectedEvent(event);
               sendExitDfu();
               break;

            case command_response_received:
               logUnexpectedEvent(event);
               break;

            case user_cancel:
               // in the ready state there is no upgrade happening, nothing to cancel.
               ignoreEvent(event);
               break;

            case device_disconnected:
               ignoreEvent(event);
               break;

            case device_connected:
               ignoreEvent(event);
               break;

            case user_upgrade:
               // use the cached firmware file if present, otherwise download it
               final FirmwareVersion firmwareVersion = (FirmwareVersion) args[0];
               // A file already at the cache location is used without downloading; a new download
               // happens only when no file exists there.
               File cacheFile = firmwareVersion.getFile(context, FirmwareVersion.FileType.BIN);

               if (cacheFile.isFile()) {
                  FirmwareImage image = readFirmwareImage(cacheFile);
                  if (image != null) {
                     session.image = image;

                     // update download progress
                     notifyFirmwareDownloadProgressChanged(100, true);
                     notifyFirmwareFlashProgressChanged(0, false);

                     sendGoToDfuMode();
                     setState(new CommandResponseState(32, session));
                     // 0 tells writeControlPoint to clear the stored result while the upgrade
                     // runs.
                     return 0;
                  } else {
                     LOG6.error("failed to read bytes from", cacheFile);
                     // The nested ReadyState stores 11, then writeControlPoint overwrites it with
                     // the returned 18.
                     setState(new ReadyState(Result.FW_FILE_ERROR, session));
                     return 18;
                  }
               } else {
                  String url = firmwareVersion.getUrl(FirmwareVersion.FileType.BIN);
                  // On success this returns 0 and moves to DOWNLOADING. On failure
                  // DOWNLOAD_START_FAILED's code 7 is both stored by the new ReadyState and
                  // returned.
                  Result result = startDownload(url, cacheFile, session);
                  if (result.isSuccess()) {
                     setState(new DownloadingState(session));
                  } else {
                     LOG6.error("startDownload FAILED", result);
                     setState(new ReadyState(result, session));
                  }
                  return result.getCode();
               }

            case timer_tick:
               // Nothing should be happening with the timer.
               logUnexpectedEvent(event);
               break;

            default:
               Log2.reportAssertion("Unexpected enum constant " + event);
               break;
         }
         return null;
      }
   }
}
