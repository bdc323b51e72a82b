/*
 * Runs a sensor firmware upgrade as a state machine. Each public entry point, timer tick, download
 * callback and forwarded response packet becomes an UpgradeEvent, which handleEvent passes to the
 * current UpgradeState; that state sends commands and picks its successor with setState. A request
 * in ReadyState takes the image from a local file or downloads it first. A single-bank run then
 * starts DFU at once; a dual-bank run first asks for DFU mode, reboots the device and waits for
 * its DFU characteristics and a reconnect. The rest of the run is start DFU with image size, init
 * parameters, receive-image, chunked data writes and validation, each awaited in
 * WaitCommandResponseState, and a finished or aborted run ends in a new ReadyState that reports
 * the result. The current state, the last result code and the DFU-characteristics flag live in
 * StateHolder, and reads and writes of them synchronize on it.
 */
package app.device.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.dfu4.Dfu4Packet;
import app.ble.queue.QueueResult;
import app.device.api.Capability;
import app.device.api.CadenceSensor;
import app.download.Downloader;
import app.download.FileDownloader;
import app.env.RunnablePoller;
import app.firmware.FirmwareVersion;
import app.fcp.response.GoToDfuModePacket;
import app.json.FileUtils;
import app.log.Log2;
import app.log.PrefixLogger;
import app.packet.Packet;
import app.sensor.model.DeviceType;
import app.util2.TypeConverter;
import cyrovik.packet.DfuPacket;
import cyrovik.packet.InitDfuParamsPacket;
import cyrovik.packet.ReceiveFirmwareImagePacket;
import cyrovik.packet.ReportReceivedSizePacket;
import cyrovik.packet.StartDfuPacket;
import cyrovik.packet.ValidateFirmwarePacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State machine driving a DFU firmware upgrade through the firmware control point.
 */
class Gen4FirmwareUpgrader extends FirmwareControlPointHelper
{
    /**
     * Largest slice of firmware sent per data write. Each tick FlashingState sends min(remaining,
     * 20) bytes, so a 45-byte image goes out as 20, 20 and 5 bytes over three ticks.
     */
    private static final int FLASH_CHUNK_SIZE = 20;
    /**
     * Tick period for the shared pollTimer. Every UpgradeState constructor resets the interval to
     * this value, and only FlashingState changes it afterwards.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    /**
     * Limit in elapsed seconds for WaitCommandResponseState to get its expected response.
     * RecoveringState also uses two thirds of it (30 * 2 / 3 = 20) as the second at which it sets
     * the device name to interrupt a stalled disconnect.
     */
    private static final long START_TIMEOUT_S = 30;

    /**
     * Sixty-second limit. WaitDfuCharsState gives up at elapsed >= 60, while RestartingState and
     * RecoveringState act only when elapsed equals exactly 60.
     */
    private static final long DFU_TIMEOUT_S = 60;

    /**
     * Characteristic for DFU commands: the send helpers that take an id write their command bytes
     * here, and single-bank mode also passes it to the superclass constructor.
     */
    private static final int CMD_CHARACTERISTIC_ID = 0xe030;
    /**
     * Characteristic for bulk DFU payloads: the image-size record, the init-parameter record and
     * every firmware chunk are written here.
     */
    private static final int DATA_CHARACTERISTIC_ID = 0xe02f;

    /**
     * Used in several roles. It is the period, in seconds, of the periodic still-waiting logs and
     * receive-image resends (elapsed % 5 == 0) and the number of DFU-mode retries in
     * WaitDfuCharsState. It is also the base of the 20-second interrupt in RestartingState (5 * 4)
     * and of the value 8 passed as FlashingState's poll interval (5 + 3).
     */
    private static final int RETRY_LIMIT = 5;
    private static final int MAX_BANK_RETRIES = 8;

    // Encapsulation of data necessary to update a firmware bank
    private static class FirmwareImage
    {
        /**
         * Bytes of data not yet sent. FlashingState lowers it by each chunk length and moves to
         * the receive-image wait once it reaches 0.
         */
        private int remaining;
        /**
         * Index in data of the next byte to send. offset + remaining always equals data.length,
         * because both start that way and change together by the same chunk length.
         */
        private int offset = 0;
        /**
         * Firmware image with the trailing two CRC bytes already removed by readFirmwareData.
         */
        @NonNull private byte[] data;
        /**
         * The two bytes cut from the end of the file. They become the last two bytes of the
         * init-parameter record sent after start DFU succeeds.
         */
        @NonNull private byte[] crc;

        // Constructor
        FirmwareImage(@NonNull byte[] data, @NonNull byte[] crc)
        {
            this.data = data;
            // A new image starts with nothing sent: offset stays 0 and remaining covers the whole
            // array.
            this.remaining = data.length;
            this.crc = crc;
        }
    }

    // Encapsulation of an active firmware upgrade state
    private static class UpgradeSession
    {
        /**
         * Downloader for this run, kept so that the ReadyState constructor can cancel it.
         * DownloadingState clears it once the downloaded file has been read.
         */
        @Nullable FileDownloader downloadRequest;
        /**
         * Image to flash. ReadyState or DownloadingState sets it before moving to any state that
         * reads its data or crc.
         */
        @Nullable FirmwareImage firmwareImage;
        /**
         * Number of times WaitDfuCharsState found the device reconnected without DFU
         * characteristics. The same session passes from state to state until a ReadyState creates
         * a fresh one, so the count accumulates across DFU-mode retries within one run.
         */
        int dfuMisses;

        // Constructor
        UpgradeSession()
        {
            downloadRequest = null;
            firmwareImage = null;
            dfuMisses = 0;
        }
    }

    // Shared state, guarded by synchronizing on it
    @NonNull private final StateHolder stateHolder;

    /**
     * Used to resolve where the firmware file is stored locally and to create the FileDownloader.
     */
    @NonNull private final Context context;
    /**
     * Selects the flow. Single-bank runs start DFU at once on the current connection; otherwise
     * the device is first sent into DFU mode and rebooted, and flashing starts after it
     * reconnects.
     */
    private final boolean singleBank;
    /**
     * Shared logger. Each UpgradeState constructor replaces its prefix with the state name, so log
     * lines carry the name of the state that wrote them.
     */
    @NonNull private static final PrefixLogger LOG7 = new PrefixLogger("FCP_HelperGen4");

    /**
     * Drives all time-based behaviour: each tick becomes a timer_tick event for the current state.
     * As a field initializer it runs before the constructor body, so it already exists when
     * StateHolder builds the first ReadyState.
     */
    @NonNull private final RunnablePoller pollTimer = RunnablePoller.create(
        POLL_INTERVAL_MS, "FCP_HelperGen4", new Runnable()
        {
            @Override
            public void run()
            {
                // Goes through handleEvent, so a tick takes the same lock as every other event.
                handleEvent(UpgradeEvent.timer_tick);
            }
        });
    // Sequence number for DFU data packets
    @NonNull private final AtomicInteger dfuSequence = new AtomicInteger(0);

    // Constructor
    public Gen4FirmwareUpgrader(
        @NonNull Context context,
        boolean singleBank,
        @NonNull FirmwareControlHost host)
    {
        // Single-bank mode passes CMD_CHARACTERISTIC_ID to the superclass, otherwise 0xe002.
        super(host, singleBank ? CMD_CHARACTERISTIC_ID : 0xe002);
        this.context = context;
        this.singleBank = singleBank;
        // Created after the field initializers. Its constructor builds the initial ReadyState,
        // which stops the poll timer and sends no notification.
        stateHolder = new StateHolder();
    }

    //////////////////// FIRMWARE UPGRADE CONTROL POINT API ////////////////////

    @Override
    public int writeControlPoint(FirmwareVersion firmwareVersion)
    {
        LOG7.info("upgradeFirmware", firmwareVersion);

        // Every state answers user_upgrade with a non-null code (16 while an upgrade is already
        // running), so unboxing the result into int here never sees null.
        int resultCode = handleEvent(UpgradeEvent.user_upgrade, firmwareVersion);
        synchronized (stateHolder) {
            // A zero result clears lastResult, so getFirmwareVersion reports null after a request
            // that started without error. Any other code is stored, overwriting what a ReadyState
            // constructor may have stored just before. Example: an unreadable local file makes
            // ReadyState store FW_FILE_ERROR's 11, then 18 is returned and stored here.
            if (resultCode == 0)
                stateHolder.lastResult = null;
            else
                stateHolder.lastResult = resultCode;
            return resultCode;
        }
    }

    @Override
    public void resetControlPoint()
    {
        LOG7.info("cancelFirmwareUpgrade");
        // DownloadingState and RestartingState end the run at once in ReadyState; FlashingState,
        // WaitCommandResponseState and WaitDfuCharsState go through RecoveringState. ReadyState
        // and RecoveringState ignore the cancel.
        handleEvent(UpgradeEvent.user_cancel);
    }

    /**
     * Only WaitDfuCharsState records this event, in stateHolder.dfuCharsDelivered. Dual-bank
     * ReadyState, DownloadingState and RecoveringState answer with exit DFU, and single-bank
     * ReadyState ignores it.
     */
    public void onDfuCharacteristicsReceived()
    {
        LOG7.info("setDfuCharacteristicsRcvd");
        handleEvent(UpgradeEvent.dfu_characteristics_received);
    }

    @Nullable
    @Override
    public Integer getFirmwareVersion()
    {
        // Returns the last stored result code, or null if there is none or the last request
        // started without error. It reads under the lock because events can change the value at
        // any time.
        synchronized (stateHolder) {
            return stateHolder.lastResult;
        }
    }

    @Override
    public boolean isFirmwareReady()
    {
        synchronized (stateHolder) {
            // True in every state except ReadyState, because only ReadyState overrides the default
            // of isTerminal.
            return stateHolder.getState().isTerminal();
        }
    }

    @Override
    public int getUpgradeProgress()
    {
        synchronized (stateHolder) {
            // Returns -1 in ReadyState, the download percentage in DownloadingState and 100 in
            // every later state.
            return stateHolder.getState().getProgressPercent();
        }
    }

    @Override
    public int getControlPointStatus()
    {
        synchronized (stateHolder) {
            // Returns -1 in ReadyState and DownloadingState, the flash percentage in
            // FlashingState, 0 in the waiting and restarting states and 100 in RecoveringState.
            return stateHolder.getState().getBaseProgress();
        }
    }

    @Override
    protected void onConnected()
    {
        // Only WaitDfuCharsState and RecoveringState act on a connect. The first decides whether
        // the device came back in DFU mode; the second returns to ReadyState.
        handleEvent(UpgradeEvent.device_connected);
    }

    @Override
    protected void onTransitionStart()
    {
        LOG7.info("onDeviceNotConnected");
        // Downloading, flashing, command-waiting and recovering states end or abort the run on a
        // disconnect. RestartingState treats it as the expected reboot and moves to
        // WaitDfuCharsState, while WaitDfuCharsState and ReadyState ignore it.
        handleEvent(UpgradeEvent.device_disconnected);
    }

    @Override
    protected void clearListeners()
    {

    }

    @Override
    public void processPacket(@NonNull Packet packet)
    {
        // Forwards only the packet types WaitCommandResponseState can wait for (16, 32, 18, 19,
        // 20, 21). Any other type is dropped here without reaching a state.
        switch (packet.getType())
        {
            case 16:
            case 32:
            case 18:
            case 19:
            case 20:
            case 21:
                LOG7.info("processPacket", packet);
                handleEvent(UpgradeEvent.command_response_received, packet);
                break;
            default:
           // Irrelevant packet
        }
    }

    //////////////////// FIRMWARE UPGRADER STATE MACHINE ////////////////////

    // This is the super class for all states in the upgrade/firmware process
    private abstract class UpgradeState
    {
        /**
         * Session of the run this state belongs to. States pass it on, so the firmware image and
         * the retry count survive transitions.
         */
        @NonNull final UpgradeSession session;
        public UpgradeState(@NonNull UpgradeSession session, @NonNull String name)
        {
            LOG7.info("goto", name);
            LOG7.setPrefix(name);
            this.session = session;
            // Every new state restarts the shared timer, which the states' elapsed-second checks
            // read afterwards, and resets its interval. A state that wants another interval must
            // set it after this super call, as FlashingState does.
            pollTimer.restart();
            pollTimer.setInterval(POLL_INTERVAL_MS);
        }
        /**
         * Handles one event while handleEvent holds the stateHolder lock, and may call setState.
         * It returns a result code only for user_upgrade and null for every other event.
         */
        @Nullable abstract Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args);
        abstract int getProgressPercent();
        abstract int getBaseProgress();
        /**
         * Reported by isFirmwareReady. It is true unless overridden, and only ReadyState overrides
         * it.
         */
        public boolean isTerminal()
        {
            return true; // default
        }
    }

    // Idle state; a user upgrade request starts the update flow.
     private class ReadyState extends UpgradeState
     {
        /**
         * Entered when a run ends with result. It stores the code, clears the DFU-characteristics
         * flag in dual-bank mode, cancels the old session's downloader, stops the timer and tells
         * listeners of success or failure.
         */
        public ReadyState(@NonNull UpgradeResult result, @NonNull UpgradeSession session)
        {
            // Passes a fresh session to the superclass, so this.session starts empty. The session
            // parameter is used only to cancel its download and to log its miss count.
            super(new UpgradeSession(), "READY");
             LOG7.infoOrError(result.isSuccess(),"goto READY", result);
            synchronized (stateHolder) {
                stateHolder.lastResult = result.getCode();
                // Only dual-bank runs ever set this flag, in WaitDfuCharsState, so only they need
                // it cleared before the next run.
                if (!singleBank)
                    stateHolder.dfuCharsDelivered = false;
            }
            FileDownloader downloader = session.downloadRequest;
            if (downloader != null) {
                downloader.cancel();
            }
            LOG7.info("goto READY dfuMisses=", session.dfuMisses);
            // Stopped right after the superclass restarted it, because ReadyState has no timed
            // behaviour.
            pollTimer.stop();
             // Success reports 100 percent flashed; any other result reports its numeric code.
             // Distinct results that share a code, such as every CANCEL_ value with 17, therefore
             // look the same to listeners.
             if (result.isSuccess())
                 notifyFirmwareFlashProgressChanged(100, true);
             else
                 notifyFirmwareUpgradeFailed(result.getCode());
        }

        /**
         * Quiet variant, used only for the initial state: it stores no result, sends no
         * notification and keeps the given session.
         */
        public ReadyState(@NonNull UpgradeSession session)
        {
            super(session, "READY");
            pollTimer.stop();
        }

        @Nullable
        @Override
        Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case user_upgrade:
                {
                    // args[0] is the FirmwareVersion that writeControlPoint passed in.
                    FirmwareVersion versions = (FirmwareVersion) args[0];
                    // First step is to check the battery level
                    DeviceType deviceType = getConnection().getConnection();
                    // Only one device type requires a minimum battery level; hasSufficientBattery
                    // lets every other type through.
                    if (!hasSufficientBattery(deviceType))
                    {
                        LOG7.warn("upgradeFirmware insufficient battery", deviceType);
                        setState(new ReadyState(UpgradeResult.INSUFFICIENT_BATTERY, session));
                        return 19;
                    }

                    // The same local path serves as the cache check here and as the download
                    // target below.
                    File localRequestedFile = versions.getFile(context, FirmwareVersion.FileType.BIN);

                    // If the file exists locally, then start the update
                    if (localRequestedFile.isFile())
                    {
                        FirmwareImage image = readFirmwareData(localRequestedFile);
                        // A file of two bytes or fewer, or one that cannot be read, yields null
                        // and ends the run with FW_FILE_ERROR.
                        if (image != null) {
                            session.firmwareImage = image;
                            notifyFirmwareDownloadProgressChanged(100, true);
                             notifyFirmwareFlashProgressChanged(0, false);
                             // Dual-bank devices are first switched into DFU mode. The run then
                             // continues through RestartingState and WaitDfuCharsState before
                             // start DFU is sent.
                             if (!singleBank) {
                                 sendGoToDfuMode();
                                 setState(new WaitCommandResponseState(32, session));
                                 return 0;
                             }

                            // Initiate FW flash with the flash helper
                            final long startDfuImageSize;
                            // Read under the lock like the other image-length reads. The value
                            // becomes the system image size in the size record, with the app and
                            // net sizes 0.
                            synchronized (stateHolder) {
                                startDfuImageSize = session.firmwareImage.data.length;
                            }
                            // Start DFU and the size record are queued back to back.
                            // WaitCommandResponseState(20) then waits for the start-DFU response
                            // type.
                            sendStartDfu();
                            sendImageSize(startDfuImageSize, 0, 0);
                            setState(new WaitCommandResponseState(20, session));
                            return 0;
                        } else {
                            LOG7.error("failed to read bytes from", localRequestedFile);
                            setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                            // Returns 18 although the new ReadyState stored FW_FILE_ERROR's code
                            // 11; writeControlPoint then overwrites it with 18.
                            return 18;
                        }
                    }
                    // Otherwise, download and notify of progress
                    else {
                        String binFileUrl = versions.getUrl(FirmwareVersion.FileType.BIN);
                        // On success the downloader's callbacks feed download_progress,
                        // download_complete and download_failed into the new DownloadingState.
                        UpgradeResult result = startDownload(binFileUrl, localRequestedFile, session);

                        if (result.isSuccess())
                            setState(new DownloadingState(session));
                        else {
                            LOG7.error("startDownload FAILED", result);
                            setState(new ReadyState(result, session));
                        }
                        // Returns 0 when the download started, so writeControlPoint clears
                        // lastResult. Otherwise it returns the failure code, such as 7 for
                        // DOWNLOAD_START_FAILED.
                        return result.getCode();
                    }
                }

                case user_cancel:
                    ignoreEvent(event);
                    break;

                case device_connected:
                    ignoreEvent(event);
                    break;

                case device_disconnected:
                    ignoreEvent(event);
                    break;

                case timer_tick:
                    // It shouldn't be possible for timer events to occur in the Ready state
                    onUnexpectedEvent(event);
                    break;

                case command_response_received:
                    // It shouldn't be possible for command responses to occur in the Ready state
                    onUnexpectedEvent(event);
                    break;

                case dfu_characteristics_received:
                    // Single-bank mode ignores the event. Dual-bank mode tells the device to exit
                    // DFU, because no run is waiting for those characteristics.
                    if (singleBank) {
                        LOG7.verbose("handleEvent", event, "recovery mode, ignore");
                    } else {
                        onUnexpectedEvent(event);
                        sendExitDfu();
                    }
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    // It shouldn't be possible for download events to occur in the Ready state.
                    onUnexpectedEvent(event);
                    break;

                // Reached only by a constant not listed above, and just reports an assertion.
                default:
                    Log2.reportAssertion("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        int getProgressPercent()
        {
            return -1;
        }

        @Override
        int getBaseProgress()
        {
            return -1;  // no valid information
        }

        @Override
        public boolean isTerminal()
        {
            return false;
        }
    }

    // This state downloads the firmware from the server
    private class DownloadingState extends UpgradeState
    {
        /**
         * Last download percentage reported, so repeated values are not notified again.
         */
        private int progress;

        public DownloadingState(@NonNull UpgradeSession session)
        {
            super(session, "DOWNLOADING");
            progress = 0;
        }

        @Nullable
        @Override
        Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case user_upgrade:
                    // Ignore; we're already upgrading
                    return 16;

                case user_cancel:
                    // The ReadyState constructor cancels session.downloadRequest, which is this
                    // run's downloader.
                    setState(new ReadyState(UpgradeResult.CANCEL_DOWNLOADING, session));
                    break;

                case download_progress:
                {
                    // args[0] is the boxed percentage from the download listener. The != below
                    // compares values, because progress is an int.
                    Integer newProgress = (Integer) args[0];

                    // Update download progress when it's time to
                    if (newProgress != progress) {
                        progress = newProgress;
                        notifyFirmwareDownloadProgressChanged(progress, false);
                    }
                    break;
                }

                case download_complete:
                {
                    File localRequestedFile = (File) args[0];
                    // Reads the finished file back from disk, with the same null check as the
                    // local-file path in ReadyState.
                    FirmwareImage image = readFirmwareData(localRequestedFile);
                    if (image != null) {
                        session.downloadRequest = null; // Nullify download request
                        // Notify of completed download progress
                        session.firmwareImage = image; // Update session
                        notifyFirmwareDownloadProgressChanged(100, true);
                        notifyFirmwareFlashProgressChanged(0, false);

                        // Same branching as in ReadyState: single-bank starts DFU directly, and
                        // dual-bank first asks for DFU mode.
                        if (singleBank) {
                        // Initiate FW flash with the flash helper
                            final long startDfuImageSize;
                            synchronized (stateHolder) {
                                startDfuImageSize = session.firmwareImage.data.length;
                            }
                            sendStartDfu();
                            sendImageSize(startDfuImageSize, 0, 0);
                            setState(new WaitCommandResponseState(20, session));
                        }
                        else {
                            sendGoToDfuMode();
                            setState(new WaitCommandResponseState(32, session));
                        }
                    } else {
                        LOG7.error("failed to read bytes from", localRequestedFile);
                        setState(new ReadyState(UpgradeResult.FW_FILE_ERROR, session));
                    }
                    break;
                }

                case download_failed:
                {
                    // One of the two download error results mapped in startDownload's listener.
                    UpgradeResult result = (UpgradeResult) args[0];

                    // The Ready constructor reports the failure
                    setState(new ReadyState(result, session));
                    break;
                }

                case device_connected:
                    // It shouldn't be possible for device connections to occur in the Downloading state
                    onUnexpectedEvent(event);
                    break;

                case device_disconnected:
                    // Goes straight to ReadyState with no reset command, because nothing has been
                    // written to the device in this state.
                    setState(new ReadyState(UpgradeResult.DISCON_DOWNLOADING, session));
                    break;

                case timer_tick:
                    // Logs only on ticks whose elapsed seconds are a multiple of 5.
                    if (pollTimer.getElapsedSeconds() % RETRY_LIMIT == 0)
                        LOG7.info("Still DOWNLOADING...");  // status of ongoing download
                    break;

                case command_response_received:
                    // It shouldn't be possible for command responses to occur in the Downloading state
                    onUnexpectedEvent(event);
                    break;

                case dfu_characteristics_received:
                    // A device that exposes DFU characteristics while a download is still running
                    // is told to exit DFU.
                    onUnexpectedEvent(event);
                    sendExitDfu();
                    break;

                default:
                    Log2.reportAssertion("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        public int getProgressPercent()
        {
            return progress;
        }

        @Override
        int getBaseProgress()
        {
            return -1;
        }
    }

    // This state sends the firmware to the firmware upgrade point
    private class FlashingState extends UpgradeState
    {
        /**
         * Last flash percentage notified; getBaseProgress reports it.
         */
        private int progress;

        public FlashingState(@NonNull UpgradeSession session)
        {
            super(session, "FLASHING");
            progress = 0;
            LOG7.info("setPollTimeMs", RETRY_LIMIT + 3);
            // Replaces the 1000 set by the superclass with 8 (RETRY_LIMIT + 3), in the same units
            // as POLL_INTERVAL_MS, so chunks go out on a much shorter tick.
            pollTimer.setInterval(RETRY_LIMIT + 3);
        }

        @Nullable
        @Override
        Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case user_upgrade:
                    return 16;

                case user_cancel:
                {
                    // A cancel mid-flash goes through RecoveringState, which sends a reset command
                    // before ReadyState is reached.
                    setState(new RecoveringState(UpgradeResult.CANCEL_FLASHING, session));
                    break;
                }

                case device_connected:
                    // It shouldn't be possible for device connections to occur in the Flashing state
                    onUnexpectedEvent(event);
                    break;

                case device_disconnected:
                {
                    setState(new RecoveringState(UpgradeResult.DISCON_FLASHING, session));
                    break;
                }

                case timer_tick:
                {
                    // If there is no image, the tick is logged and skipped without changing any
                    // state.
                    FirmwareImage image = session.firmwareImage;
                    if (image == null) {
                        LOG7.error("handleEvent", event, "no flashHelper");
                        break;
                    }

                    // Don't send any more packets until the current packet has been transmitted
                    if (getHelper().getCommandChannel().hasPendingRequest(0x6d)) {
                        LOG7.verbose("handleEvent wait for DFU_DataPacket send");
                        break;
                    }

                    // Determine how many bytes to send
                    int length = image.remaining;

                    if (length > 0) {
                        // Chunk length is min(remaining, 20).
                        length = (length > FLASH_CHUNK_SIZE) ? FLASH_CHUNK_SIZE : length;
                        // Slicing firmware bytes to send to device
                        byte[] rawFirmwareDataBytesSlice = Arrays.copyOfRange(
                            image.data, image.offset, image.offset + length);
                        // Update offset and count
                        image.offset += length;
                        image.remaining -= length;
                        sendDfuDataPacket(rawFirmwareDataBytesSlice);

                        // Calculate completion percentage and notify UI
                        int newProgress = image.offset * 100 / image.data.length;
                        // Integer percentage of the bytes handed out. With a 45-byte image,
                        // offsets 20, 40 and 45 give 44, 88 and 100. data.length is at least 1,
                        // because readFirmwareData rejects files of two bytes or fewer, so this
                        // never divides by zero.
                        if (newProgress != progress) {
                            // Only update UI when progress has changed to reduce overhead
                            progress = newProgress;
                            notifyFirmwareFlashProgressChanged(newProgress, false);
                        }
                    }
                    // Checked after the send, so the tick that sends the last chunk also moves on.
                    // The next state waits for the receive-image response (type 18) to the command
                    // sent before flashing began.
                    if (image.remaining == 0)
                    {
                        setState(new WaitCommandResponseState(18, session));
                    }
                    break;
                }

                case command_response_received:
                    Packet response = (Packet) args[0];
                    // Only failure responses to start DFU or receive-image change state here. A
                    // successful response or any other packet is just logged as unexpected.
                    switch (response.getType())
                    {
                        case 20:
                            StartDfuPacket startDfuResponse = (StartDfuPacket) response;
                            if (!startDfuResponse.isSuccess()) {
                                LOG7.error("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED_FLASH, session));
                                break;
                            }
                            onUnexpectedPacket(response);
                            break;

                        case 18:
                            ReceiveFirmwareImagePacket rcvFwImgResponse = (ReceiveFirmwareImagePacket) response;
                            if (!rcvFwImgResponse.isSuccess()) {
                                LOG7.error("recieveFirmwareImage failed");
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED_FLASH, session));
                                break;
                            }
                            onUnexpectedPacket(response);
                            break;

                        default:
                            onUnexpectedPacket(response);
                            break;
                    }
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    // It shouldn't be possible for download events to occur in the Flashing state
                    onUnexpectedEvent(event);
                    break;

                case dfu_characteristics_received:
                    // It shouldn't be possible for DFU char events to occur in the Flashing state
                    onUnexpectedEvent(event);
                    break;

                default:
                    Log2.reportAssertion("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        int getProgressPercent()
        {
            // Reports the finished download as 100; flash progress is exposed through
            // getBaseProgress.
            return 100;
        }

        @Override
        public int getBaseProgress()
        {
            return progress;
        }
    }

    // This state waits for a command to finish executing
    private class WaitCommandResponseState extends UpgradeState
    {
        /**
         * Packet type this state waits for: 16 init params, 32 go to DFU mode, 20 start DFU, 18
         * receive image, 19 report size, 21 validate. 17 marks the short pause after the
         * init-parameter record is sent.
         */
        final int responseCode;

        public WaitCommandResponseState(int responseCode, @NonNull UpgradeSession session)
        {
            // The code is appended to the state name that becomes the log prefix.
            super(session, "WAIT_COMMAND_RSP-" + responseCode);
            this.responseCode = responseCode;
        }

        @Nullable
        @Override
        Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case user_upgrade:
                    // Ignore; we're already upgrading
                    return 16;

                case user_cancel:
                {
                    // The six command waits cancel through RecoveringState. The pause state 17 is
                    // not in the list, so a cancel there only reports an assertion and the state
                    // stays.
                    switch (responseCode)
                    {
                        case 16:
                        case 32:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_RSP, session));
                            break;
                        default:
                        Log2.reportAssertion("Unexpected command response");
                            break;
                    }
                    break;
                }

                case device_connected:
                    // It shouldn't be possible for device connections to occur in the WaitingCommandState
                    onUnexpectedEvent(event);
                    break;

                case device_disconnected:
                {
                    // A disconnect goes straight to ReadyState without sending any reset command.
                    switch (responseCode)
                    {
                        case 16:
                        case 32:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                            setState(new ReadyState(UpgradeResult.DISCON_WAITING_RSP, session));
                            break;
                        default:
                            Log2.reportAssertion("Unexpected command response");
                            break;
                    }
                    break;
                }

                case timer_tick:
                {
                    long elapsedSeconds = pollTimer.getElapsedSeconds();

                    // Pause state: on the first tick with an even elapsed-second count it sends
                    // the end of init parameters and waits for the init-params response (16).
                    if (responseCode == 17) {
                        // Intermediate state after the init DFU parameters were sent
                        LOG7.info("Waiting in intermediate state");
                        if ((elapsedSeconds % 2) == 0) {
                            LOG7.info("Transitioned from intermediate state");
                            sendEndInitDfuParams(); // Kickstart validation procedure
                            setState(new WaitCommandResponseState(16, session));
                        }
                    }

                    // Runs even when the pause branch above has just switched state, because this
                    // object keeps its own responseCode.
                    if (elapsedSeconds % RETRY_LIMIT == 0) {
                        LOG7.info("Still WAIT_COMMAND_RSP", responseCode, "...");
                        // Resend the rcv firmware image command in case it wasn't actually received
                        if (responseCode == 18)
                            sendReceiveFirmwareImage();
                    }
                    // Without the expected response, the run is aborted through RecoveringState
                    // once 30 seconds have passed, with a timeout result named after the command.
                    if (elapsedSeconds >= START_TIMEOUT_S) {
                        LOG7.error("TIMEOUT");
                        switch (responseCode) {
                            case 16: // init DFU parameters
                                setState(new RecoveringState(UpgradeResult.CMD_INITDFU_TIMEOUT, session));
                                break;
                            case 32: // go to DFU bootloader mode
                                // Go-to-DFU waits only occur in dual-bank runs. In single-bank
                                // mode this reports an assertion and the state stays.
                                if (singleBank) {
                                Log2.reportAssertion("FCPR not valid in single bank");
                                break;
                            }
                                setState(new RecoveringState(UpgradeResult.CMD_GOTODFU_TIMEOUT, session));
                                break;
                            case 20: // start DFU
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_TIMEOUT, session));
                                break;
                            case 18: // receive firmware image
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_TIMEOUT, session));
                                break;
                            case 19: // report received image size
                                setState(new RecoveringState(UpgradeResult.CMD_REPORTSIZE_TIMEOUT, session));
                                break;
                            case 21: // validate firmware
                                setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_TIMEOUT, session));
                                break;
                            default:
                                Log2.reportAssertion("Unexpected command response");
                                break;
                        }
                    }
                    break;
                }

                case command_response_received:
                    Packet response = (Packet) args[0];
                    // Packets of another type are logged and ignored, and the state keeps waiting.
                    if (!response.isType(responseCode)) {
                        onUnexpectedPacket(response);
                        break;
                    }

                    switch (responseCode)
                    {
                        case 16:
                        {
                            InitDfuParamsPacket initParamsResponse = (InitDfuParamsPacket) response;
                            // On success the receive-image command is sent and flashing starts.
                            // Its 18 response is awaited only after all chunks have been sent.
                            if (initParamsResponse.isSuccess()) {
                                sendReceiveFirmwareImage();
                                setState(new FlashingState(session));
                            } else {
                                LOG7.error("initDfuParamsPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_INITDFU_FAILED, session));
                            }
                            break;
                        }

                        case 32:
                        {
                            GoToDfuModePacket goToDfuResponse = (GoToDfuModePacket) response;
                            // On success RestartingState follows; it marks a characteristic change
                            // as imminent and asks the device to reboot.
                            if (goToDfuResponse.isSuccess()) {
                                setState(new RestartingState(session));
                            } else {
                                setState(new ReadyState(UpgradeResult.CMD_GOTODFU_FAILED, session));
                            }
                            break;
                        }
                        case 20:
                        {
                            // args[0] is the same packet as response.
                            StartDfuPacket startDfuResponse = (StartDfuPacket) args[0];
                            if (startDfuResponse.isSuccess())
                            {
                            // Init parameters go in three steps: the start marker on the command
                            // characteristic, then the parameter record on the data
                            // characteristic, then, after the pause state, the end marker from
                            // sendEndInitDfuParams.
                            sendStartInitDfuParams();

                            // Init DFU parameters: fixed fields followed by the image CRC
                            final byte[] APP_CHECKSUM = session.firmwareImage.crc;

                            // Builds a 14-byte record: 12 fixed bytes in the order written below,
                            // then the 2 CRC bytes from readFirmwareData. The empty catches exist
                            // because OutputStream declares write(byte[]) to throw IOException;
                            // ByteArrayOutputStream writes into memory.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            try {
                                stream.write(new byte[] {-1, -1});
                            } catch (IOException e) {
                            }
                            try {
                                stream.write(new byte[] {-1, -1});
                            } catch (IOException e) {
                            }
                            try {
                                stream.write(new byte[] {-1, -1, -1, -1});
                            } catch (IOException e) {
                            }
                            try {
                                stream.write(new byte[] {1, 0});
                            } catch (IOException e) {
                            }
                            try {
                                stream.write(new byte[] {-2, -1});
                            } catch (IOException e) {
                            }
                            try {
                                stream.write(APP_CHECKSUM);
                            } catch (IOException e) {
                            }
                            byte[] flashStartParam = stream.toByteArray();

                            // The record goes out as a numbered data packet, the same way as a
                            // firmware chunk.
                            sendDfuDataPacket(flashStartParam);
                            // Next comes the pause state 17 rather than a wait for a response
                            // packet.
                            setState(new WaitCommandResponseState(17, session));
                            } else {
                                LOG7.error("startDfuPacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_STARTDFU_FAILED, session));
                            }
                            break;
                        }
                        case 18:
                        {
                            ReceiveFirmwareImagePacket rcvFwImgResponse = (ReceiveFirmwareImagePacket) response;
                            // On success the device is asked to validate the image, and the state
                            // waits for response 21.
                            if (rcvFwImgResponse.isSuccess())
                            {
                                LOG7.info("receiveFirmwarePacket OK");
                                // Ask the device to validate the received image
                                sendValidateFirmware();
                                setState(new WaitCommandResponseState(21, session));
                            }
                            else {
                                LOG7.error("receiveFirmwarePacket failed");
                                setState(new RecoveringState(UpgradeResult.CMD_RECFWIMG_FAILED, session));
                            }
                            break;
                        }
                        case 19:
                        {
                            // A report-size response is only logged and does not change state.
                            ReportReceivedSizePacket reportSizeResponse = (ReportReceivedSizePacket) response;
                            LOG7.error("Unexpected", reportSizeResponse);
                            break;
                        }
                        case 21:
                        {
                            ValidateFirmwarePacket validateResponse = (ValidateFirmwarePacket) response;
                            if (validateResponse.isSuccess())
                            {
                                // Success also goes through RecoveringState, whose constructor
                                // sends activate-and-reset before ReadyState reports 100 percent.
                                setState(new RecoveringState(UpgradeResult.SUCCESS, session));
                            }
                            else {
                                // This local responseCode shadows the int field for the rest of
                                // the block. A CRC error gets its own result; every other failure
                                // becomes CMD_VALIDATE_FAILED.
                                DfuPacket.ResponseCode responseCode = validateResponse.getResponseCode();
                                LOG7.error(validateResponse);
                                if (responseCode == DfuPacket.ResponseCode.CRC_ERROR ) {
                                    setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_CRC_FAILED, session));
                                }
                                else
                                    setState(new RecoveringState(UpgradeResult.CMD_VALIDATE_FAILED, session));
                            }
                            break;
                        }

                        default:
                            Log2.reportAssertion("Unexpected command response");
                    }
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    onUnexpectedEvent(event);
                    break;

                case dfu_characteristics_received:
                    // It shouldn't be possible for DFU char events to occur in the WaitingCommandState
                    onUnexpectedEvent(event);
                    break;

                default:
                    Log2.reportAssertion("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        int getProgressPercent()
        {
            return 100;
        }

        @Override
        int getBaseProgress()
        {
            return 0;
        }
    }

    // In this state, the client is waiting for the DFU characteristics to
    // become available.
    private class WaitDfuCharsState extends UpgradeState
    {
        /**
         * Entered from RestartingState when the device disconnects. It waits for the DFU
         * characteristics to be reported and for the device to reconnect.
         */
        public WaitDfuCharsState(@NonNull UpgradeSession session)
        {
            super(session, "WAIT_DFU_CHARS");
            // Only dual-bank runs reach this state, so single-bank mode reports an assertion here.
            if (singleBank)
                Log2.reportAssertion("Unexpected wait wahoo char state");
        }

        @Nullable
        @Override
        Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case user_upgrade:
                    // Ignore; we're already upgrading
                    return 16;

                case user_cancel:
                {
                    setState(new RecoveringState(UpgradeResult.CANCEL_WAITING_DFU, session));
                    break;
                }

                case device_connected:
                {
                    boolean valid;
                    long imageSize;
                    // The flag and the image size are read together under the lock. The flag is
                    // set by dfu_characteristics_received, which must arrive before
                    // device_connected for the connect to count as being in DFU mode.
                    synchronized (stateHolder) {
                        valid = stateHolder.dfuCharsDelivered;
                        imageSize = session.firmwareImage.data.length;
                    }
                    LOG7.infoOrError(valid, "dfuCharsDelivered", valid);
                    // Example: if every reconnect comes without characteristics, misses 1 to 5
                    // resend go-to-DFU and loop through RestartingState again. The sixth miss ends
                    // the run with DFU_MODE_FAILED, with no reset command sent.
                    if (valid)
                    {
                        // The device is in bootloader mode, proceed with flashing
                        sendStartDfu();
                        sendImageSize(imageSize, 0, 0);
                        setState(new WaitCommandResponseState(20, session));
                    }
                    else if (++session.dfuMisses <= RETRY_LIMIT) {
                        // Not in bootloader mode, request DFU mode again
                        LOG7.error("not in DFU mode, restart procedure", session.dfuMisses);
                        sendGoToDfuMode();
                        setState(new WaitCommandResponseState(32, session));
                    } else {
                        LOG7.error("not in DFU mode, max retries reached", session.dfuMisses);
                        setState(new ReadyState(UpgradeResult.DFU_MODE_FAILED, session));
                    }
                }
                    break;

                case device_disconnected:
                {
                    ignoreEvent(event);
                    break;
                }

                case timer_tick:
                    // Unlike RestartingState and RecoveringState, this timeout uses >=, so it
                    // fires on the first tick at or beyond 60 seconds.
                    long elapsedSeconds = pollTimer.getElapsedSeconds();
                    
                    if (elapsedSeconds % RETRY_LIMIT == 0)
                        LOG7.info("Still waiting...");

                    if (elapsedSeconds >= DFU_TIMEOUT_S) {
                        LOG7.error("TIMEOUT");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_TIMEOUT, session));
                    }
                    break;

                case command_response_received:
                    // It shouldn't be possible for command responses to occur in the WaitingDfuCharacteristicsState
                    onUnexpectedEvent(event);
                    break;

                case dfu_characteristics_received:
                {
                    synchronized (stateHolder) {
                        // Only records the flag; flashing starts on the next device_connected,
                        // which reads it.
                        stateHolder.dfuCharsDelivered = true;
                    }
                    LOG7.info("handleEvent", event, "wait for device_connected");
                }
                break;

                case download_progress:
                case download_complete:
                case download_failed:
                    // It shouldn't be possible for download events to occur in the WaitingDfuCharctersticsState
                    onUnexpectedEvent(event);
                    break;

                default:
                    Log2.reportAssertion("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        int getProgressPercent()
        {
            return 100;
        }

        @Override
        int getBaseProgress()
        {
            return 0;
        }
    }

    // This state sends a reboot request and waits for the device to disconnect
    private class RestartingState extends UpgradeState
    {
        // Transitions to the WaitDfuCharsState on disconnect, or to the RecoveringState on timeout
        public RestartingState(@NonNull UpgradeSession session)
        {
            super(session, "RESTARTING");
            LOG7.info("State3_RESTARTING setCharChangeImminent");
            // Warns the command channel that the characteristics are about to change, before the
            // reboot is requested.
            getHelper().getCommandChannel().setCharChangeImminent("FWU STARTING");
            LOG7.info("State3_RESTARTING sendRebootRequest");
            // The reboot is expected to make the device disconnect, which moves the run on to
            // WaitDfuCharsState.
            sendRebootRequest();
        }

        @Nullable
        @Override
        Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case user_upgrade:
                    return 16;

                case user_cancel:
                {
                    // Send a reboot request without waiting for a response
                    sendRebootRequest();

                    // On cancel the reboot request is sent again without waiting for its result,
                    // and the run ends at once.
                    setState(new ReadyState(UpgradeResult.CANCEL_RESTARTING, session));
                    break;
                }

                case device_connected:
                    ignoreEvent(event);
                    break;

                // The same session carries on, so the image and dfuMisses survive the reboot.
                case device_disconnected:
                    // Expected, the device is rebooting
                    setState(new WaitDfuCharsState(session));
                    break;

                case timer_tick:
                    long elapsedSeconds = pollTimer.getElapsedSeconds();

                    // Exact-second checks, in this order. At 60 the run aborts through
                    // RecoveringState. At 20 (5 * 4) the device name is set on the command channel
                    // as an interrupt, and because of the else-if this takes the place of the log
                    // although 20 is also a multiple of 5. Other multiples of 5 only log.
                    if (elapsedSeconds == DFU_TIMEOUT_S) {
                        LOG7.error("TIMEOUT, recovering");
                        setState(new RecoveringState(UpgradeResult.DFU_MODE_FAILED, session));
                    }
                    else if (elapsedSeconds == RETRY_LIMIT * 4) {
                        LOG7.error("TIMEOUT waiting for disconnect, interrupt", elapsedSeconds);
                        getHelper().getCommandChannel().setDeviceName("FWU RESTART TIMEOUT");
                    }
                    else if ((elapsedSeconds % RETRY_LIMIT) == 0) {
                        // This is normal
                        LOG7.verbose("still waiting for disconnect");
                    }
                    break;

                case command_response_received:
                    // It shouldn't be possible for command responses to occur in the Restarting state
                    onUnexpectedEvent(event);
                    break;

                case download_progress:
                case download_complete:
                case download_failed:
                    // It shouldn't be possible for download events to occur in the Restarting state
                    onUnexpectedEvent(event);
                    break;

                case dfu_characteristics_received:
                    // It shouldn't be possible for DFU char events to occur in the Restarting state
                    onUnexpectedEvent(event);
                    break;

                default:
                    Log2.reportAssertion("Unexpected enum constant " + event);
            }
            return null;
        }

        @Override
        int getProgressPercent()
        {
            return 100;
        }

        @Override
        int getBaseProgress()
        {
            return 0;
        }
    }

    // This state is used for recovery
    private class RecoveringState extends UpgradeState
    {
        /**
         * Result handed to ReadyState once the device disconnects or reconnects, or the timeout
         * passes.
         */
        @NonNull final UpgradeResult result;
        // Transitions to the ReadyState on disconnect, reconnect or timeout
        public RecoveringState(@NonNull UpgradeResult result, @NonNull UpgradeSession session)
        {
            super(session, "RECOVERING-"+result);
            this.result = result;
            LOG7.info("State6_RECOVERING setCharChangeImminent");
            // Marks a characteristic change as imminent, as RestartingState does, before the reset
            // command.
            getHelper().getCommandChannel().setCharChangeImminent("FWU COMPLETE");
            // A successful validation ends with activate-and-reset. A failure sends exit DFU if
            // DFU characteristics were reported during this run, otherwise a plain reboot request.
            // Single-bank runs never set the flag, so their failures always send the reboot
            // request.
            if (result.isSuccess()) {
                LOG7.info("State6_RECOVERING", result, "sendActivateAndReset");
                sendActivateAndReset();
            } else {
                boolean dfuCharsDViaBackdoor;
                synchronized (stateHolder) {
                    dfuCharsDViaBackdoor = stateHolder.dfuCharsDelivered;
                }
                if (dfuCharsDViaBackdoor) {
                    LOG7.warn("State6_RECOVERING", result, "DFU chars rcvd, sendExitDfu");
                    sendExitDfu();
                }
                else {
                    LOG7.warn("State6_RECOVERING", result, "no DFU chars, sendRebootRequest");
                    sendRebootRequest();
                }
            }
        }

        @Nullable
        @Override
        Integer onEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
        {
            switch (event)
            {
                case user_upgrade:
                    return 16;

                case user_cancel:
                {
                    // A cancel changes nothing, because the run is already ending.
                    ignoreEvent(event);
                    break;
                }

                case device_connected:
                {
                    // Either connection change ends recovery; ReadyState then stores and reports
                    // the result.
                    setState(new ReadyState(result, session));
                    break;
                }

                case device_disconnected:
                    setState(new ReadyState(result, session));
                    break;

                case timer_tick:
                    long elapsedSeconds = pollTimer.getElapsedSeconds();

                    // At 60 seconds recovery stops waiting and reports anyway. At 20 seconds (two
                    // thirds of START_TIMEOUT_S) the device name is set as an interrupt. Other
                    // multiples of 5 only log.
                    if (elapsedSeconds == DFU_TIMEOUT_S) {
                        LOG7.error("TIMEOUT, recovering");
                        setState(new ReadyState(result, session));
                        break;
                    }
                    if (elapsedSeconds == START_TIMEOUT_S * 2 / 3) {
                        LOG7.error("TIMEOUT waiting for disconnect, interrupt", elapsedSeconds);
                        getHelper().getCommandChannel().setDeviceName("FWU RECOVERY TIMEOUT");
                    }
                    else if ((elapsedSeconds % RETRY_LIMIT) == 0) {
                        // This is normal, no timeout
                        LOG7.verbose("still waiting for disconnect");
                    }
                    break;

                case command_response_received:
                    // It shouldn't be possible for command responses to occur in the Recovering state
                    onUnexpectedEvent(event);
                    break;

            case download_progress:
            case download_complete:
            case download_failed:
                // It shouldn't be possible for download events to occur in the Recovering state
                onUnexpectedEvent(event);
                break;

            case dfu_characteristics_received:
                // It shouldn't be possible for DFU char events to occur in the Recovering state
                onUnexpectedEvent(event);
                // DFU characteristics seen during recovery get another exit DFU.
                sendExitDfu();
                break;

            default:
                Log2.reportAssertion("Unexpected enum constant " + event);
        }
            return null;
        }

        @Override
        int getProgressPercent()
        {
            // We're recovering from an error state.
            return 100;
        }

        @Override
        int getBaseProgress()
        {
            return 100;
        }
    }

    /**
     * State shared by every caller thread. Outside its constructor each access to its fields
     * synchronizes on this object, and handleEvent holds the same lock while a state handles an
     * event.
     */
    private class StateHolder
    {
        /**
         * Last result code, set by ReadyState(result) and by writeControlPoint. It is null after a
         * request that started without error.
         */
        @Nullable Integer lastResult;
        /**
         * True once WaitDfuCharsState has received dfu_characteristics_received in this run;
         * dual-bank ReadyState clears it.
         */
        boolean dfuCharsDelivered;
        @NonNull UpgradeState state;
        StateHolder()
        {
            dfuCharsDelivered = false;
            // The initial state uses the quiet ReadyState constructor, so creating the upgrader
            // sends no notification.
            state = new ReadyState(new UpgradeSession());
        }

        @NonNull
        public UpgradeState getState() {
            return state;
        }
    }

    //////////////////// HELPER FUNCTIONS ////////////////////

    private void onUnexpectedPacket(Packet packet) {
        LOG7.error("Unexpected packet", packet);
    }
    
    private void onUnexpectedEvent(UpgradeEvent event) {
        LOG7.error("Unexpected event", event);
    }
    
    private void ignoreEvent(UpgradeEvent event) {
        LOG7.debug("Ignoring event", event);
    }

    
    /**
     * Called from inside onEvent, where handleEvent already holds this lock; Java monitors are
     * reentrant, so the nested synchronized does not block. The new state's constructor has
     * already run, and it may already have sent commands and restarted the timer.
     */
    private void setState(@NonNull UpgradeState state)
    {
        synchronized (stateHolder) {
            stateHolder.state = state;
        }
    }
    
    /**
     * Thin alias for getHost().
     */
    private FirmwareControlHost getConnection()
    {
        return getHost();
    }

    private boolean isBatteryPercentAbove(int percentage)
    {
        FirmwareControlHost connection = getConnection();
        // The battery reading comes from whichever helper provides the BatteryPercent capability,
        // cast to CadenceSensor.
        CadenceSensor sensor = (CadenceSensor) connection.findHelper(Capability.CapabilityType.BatteryPercent);
        if (sensor == null) {
            LOG7.verbose("isBatteryPercentAbove no cap");
            // A missing helper or missing data counts as not enough battery, so the type that is
            // checked cannot upgrade without a reading.
            return false;
        }
        CadenceSensor.CadenceData cadenceData = sensor.getCadenceData();
        if (cadenceData == null) {
            LOG7.verbose("isBatteryPercentAbove no data");
            return false;
        }
        int batteryLevel = cadenceData.getBatteryPercent();
        LOG7.verbose("isBatteryPercentAbove actual=" + batteryLevel, "required=" + percentage);
        // Equal counts as above: a 20 percent reading passes a 20 percent requirement, and 19
        // fails.
        return (batteryLevel < percentage) ? false : true;
    }

    private boolean hasSufficientBattery(@NonNull DeviceType deviceType)
    {
        // Only the device type listed needs at least 20 percent; every other type passes without a
        // reading.
        switch (deviceType)
        {
            case WAHOO_TICKR_FIT:
                    return isBatteryPercentAbove(20);
            default:
                return true;
        }
    }

    @Nullable
    private static FirmwareImage readFirmwareData(@NonNull File localRequestedFile)
    {
        // Convert binary file to byte array
        LOG7.info("readFirmwareData", localRequestedFile);
        // A null result is handled the same way as a file that is too short.
        byte[] firmwareDataBytes = FileUtils.readBytes(localRequestedFile);
        if (firmwareDataBytes != null && firmwareDataBytes.length > 2)
        {
            // Last two bytes are CRC.
            int crcOffset = firmwareDataBytes.length-2;
            // Example: a 1026-byte file yields CRC bytes from offsets 1024 and 1025 and a
            // 1024-byte image.
            byte[] crcBytes = new byte[] {firmwareDataBytes[crcOffset], firmwareDataBytes[crcOffset+1]};
            LOG7.info("readFirmwareData CRC", TypeConverter.toDisplayString(crcBytes));

            // Trim CRC
            byte[] firmwareBytes = Arrays.copyOfRange(
                firmwareDataBytes, 0, firmwareDataBytes.length - 2);
            return new FirmwareImage(firmwareBytes, crcBytes);
        }
        else {
            LOG7.error("readFirmwareData file read failed or file empty");
            return null;
        }
    }

    private boolean sendRebootRequest()
    {
        LOG7.info("sendRebootRequest");
        // Goes through writeByte without a characteristic id, unlike the helpers below that write
        // to CMD_CHARACTERISTIC_ID.
        QueueResult status = writeByte((byte) 8, 0x69);
        LOG7.verboseOrError(status.isOk(), "sendRebootRequest", status);
        return status.isOk();
    }

    private boolean sendExitDfu()
    {
        LOG7.info("sendExitDfu");
        // Sends the reset-system opcode. It is used when DFU characteristics appear with no run
        // waiting for them, and by a failed recovery that saw them.
        QueueResult status = writeByteTo(CMD_CHARACTERISTIC_ID, Dfu4Packet.Dfu4OpCode.RESET_SYSTEM.getValue(), 110);
        LOG7.verboseOrError(status.isOk(), "sendExitDfu", status);
        return status.isOk();
    }

    private boolean sendGoToDfuMode()
    {
        LOG7.info("sendGoToDfuModeRequest");
        // Unlike the other helpers, this does not log the queue status; it only returns isOk().
        return writeByte((byte) 0x80, 0x71).isOk();
    }

    private boolean sendEndInitDfuParams()
    {
        LOG7.info("sendEndInitDfuParams");
        // sendStartInitDfuParams and this helper encode the same packet, with 0 and 1
        // respectively; the parameter record is sent between the two.
        QueueResult status = writeBytesTo(CMD_CHARACTERISTIC_ID,
            InitDfuParamsPacket.encode((byte) 1), 0x10);
        LOG7.verboseOrError(status.isOk(), "sendEndInitDfuParams", status);
        return status.isOk();
    }

    private boolean sendStartInitDfuParams()
    {
        LOG7.info("sendStartInitDfuParams");
        QueueResult status = writeBytesTo(CMD_CHARACTERISTIC_ID,
            InitDfuParamsPacket.encode((byte) 0), 0x10);
        LOG7.verboseOrError(status.isOk(), "sendStartInitDfuParams", status);
        return status.isOk();
    }

    private boolean sendStartDfu()
    {
        LOG7.info("sendStartDFU");
        // Requests DFU for the application image; callers queue the size record right after it.
        QueueResult status = writeBytesTo(CMD_CHARACTERISTIC_ID,
            StartDfuPacket.encode(Dfu4Packet.RequestOpCode.REQ_OP_CODE_APP), 0x14);
        LOG7.verboseOrError(status.isOk(), "sendStartDFU", status);
        return status.isOk();
    }

    private boolean sendImageSize(long sysimgSz, long appimgSz, long netImgSz)
    {
        // Each size goes out as 4 little-endian bytes, so only its low 32 bits are sent. Example:
        // sysimgSz 1024 with the other two sizes 0 gives eight zero bytes, then 0x00, 0x04, 0x00,
        // 0x00, written to the data characteristic.
        LOG7.info("sendImageSize", sysimgSz);

        // Little-endian sizes, sent in the order app, net, sys
        byte[] buffer = new byte[] {
            (byte) (appimgSz), (byte) (appimgSz >> 8), (byte) (appimgSz >> 16), (byte) (appimgSz >> 24),
            (byte) (netImgSz), (byte) (netImgSz >> 8), (byte) (netImgSz >> 16), (byte) (netImgSz >> 24),
            (byte) (sysimgSz), (byte) (sysimgSz >> 8), (byte) (sysimgSz >> 16), (byte) (sysimgSz >> 24)};
        return writeBytesTo(DATA_CHARACTERISTIC_ID, buffer, 140).isOk();
    }

    private boolean sendActivateAndReset()
    {
        LOG7.info("sendActivateAndReset");
        // Sent only by RecoveringState, after a successful validation.
        QueueResult status = writeByteTo(CMD_CHARACTERISTIC_ID, Dfu4Packet.Dfu4OpCode.ACTIVATE_AND_RESET.getValue(), 111);
        LOG7.verboseOrError(status.isOk(), "sendActivateAndReset", status);
        return status.isOk();
    }

    private boolean sendReceiveFirmwareImage()
    {
        LOG7.info("sendReceiveFirmwareImage");
        // Sent when the init parameters succeed, and again every 5 seconds while waiting for its
        // response.
        QueueResult status = writeByteTo(CMD_CHARACTERISTIC_ID, ReceiveFirmwareImagePacket.getOpCode(), 0x12);
        LOG7.verboseOrError(status.isOk(), "sendReceiveFirmwareImage", status);
        return status.isOk();
    }

    private boolean sendReportReceivedSize()
    {
        LOG7.info("sendReportReceivedSize");
        QueueResult status = writeByteTo(CMD_CHARACTERISTIC_ID, ReportReceivedSizePacket.getOpCode(), 0x13);
        LOG7.verboseOrError(status.isOk(), "sendReportReceivedSize", status);
        return status.isOk();
    }

    private boolean sendValidateFirmware()
    {
        LOG7.info("sendValidateFirmware");
        // Sent after the receive-image response succeeds.
        QueueResult status = writeByteTo(CMD_CHARACTERISTIC_ID, ValidateFirmwarePacket.getOpCode(), 0x15);
        LOG7.verboseOrError(status.isOk(), "sendValidateFirmware", status);
        return status.isOk();
    }

    private boolean sendDfuDataPacket(@NonNull byte[] data)
    {
        // incrementAndGet numbers packets from 1 over the upgrader's lifetime, since nothing
        // resets the counter between runs. The tag 0x6d is what FlashingState checks for a pending
        // send.
        QueueResult status = sendWriteCommand(DATA_CHARACTERISTIC_ID, data, 0x6d, dfuSequence.incrementAndGet());
        LOG7.verboseOrError(status.isOk(), "sendDfuDataPacket", status);
        return status.isOk();
    }

    //////////////////// FIRMWARE UPGRADER HELPER FUNCTIONS ////////////////////

    @NonNull
    private UpgradeResult startDownload(
        final @NonNull String fromUrl, final @NonNull File toFile, final @NonNull UpgradeSession session)
    {
        LOG7.info("startDownload", fromUrl, toFile);
        // Feed download notifications to the state machine
        FileDownloader downloader = new FileDownloader(fromUrl, toFile, context,
            new FileDownloader.FileDownloadListener()
            {
                @Override
                public void onDownloadComplete(@NonNull FileDownloader downloader, @NonNull File file)
                {
                    // Each callback becomes an event handled under the state lock, whatever thread
                    // delivers it.
                    LOG7.info("onDownloadComplete", file);
                    handleEvent(UpgradeEvent.download_complete, file);
                }

                @Override
                public void onProgressChanged(@NonNull FileDownloader downloader, int percentComplete)
                {
                    LOG7.info("onDownloadProgressChanged", percentComplete);
                    handleEvent(UpgradeEvent.download_progress, percentComplete);
                }

                @Override
                public void onDownloadFailed(@NonNull FileDownloader downloader, @NonNull Downloader.DownloadError error)
                {
                    LOG7.info("onDownloadFailed", error);
                    switch (error)
                    {
                        // CANCELLED posts no event, so a download cancelled by the ReadyState
                        // constructor is not reported a second time.
                        case CANCELLED:
                            break;
                        case CONNECTION_ERROR:
                        case CONNECTION_TIMEOUT:
                        {
                            // Connection errors and connection timeouts both map to
                            // DOWNLOAD_CONNECTION_ERR (code 7); server errors map to
                            // DOWNLOAD_SERVER_ERR (code 8).
                            handleEvent(UpgradeEvent.download_failed,
                                UpgradeResult.DOWNLOAD_CONNECTION_ERR);
                            break;
                        }
                        case SERVER_ERROR:
                        {
                            handleEvent(UpgradeEvent.download_failed,
                                UpgradeResult.DOWNLOAD_SERVER_ERR);
                            break;
                        }
                        default:
                            Log2.reportAssertion("Unexpected enum constant " + error);
                    }
                }
            });
        // Keep download progress reference from outside of this helper
        if (session.downloadRequest == null)
            session.downloadRequest = downloader;

        // Start the download
        if (downloader.start().isSuccess())
            return UpgradeResult.SUCCESS;
        else
        {
            // A failed start leaves downloadRequest set, so the ReadyState built for the failure
            // cancels this downloader.
            LOG7.error("startDownload the request to start download FAILED");
            return UpgradeResult.DOWNLOAD_START_FAILED;
        }
    }

    @Nullable
    private Integer handleEvent(@NonNull UpgradeEvent event, @NonNull Object... args)
    {
        if (event != UpgradeEvent.timer_tick)  // timer ticks would flood the log
            LOG7.verbose("handleEvent", event);
        // One lock serializes every event, whether it comes from public callers, the timer, the
        // downloader or packet processing. The current state is read inside the lock, so an event
        // never reaches a state that has already been replaced.
        synchronized (stateHolder) {
            return stateHolder.getState().onEvent(event, args);
        }
    }


    //////////////////// FIRMWARE UPGRADER INTERNAL ENUMS ////////////////////

    // This enum defines the possible results of a firmware upgrade process.
    private enum UpgradeResult
    {
        /**
         * Outcome of a run. getCode gives the number reported to listeners and stored as
         * lastResult, and several results share a code: every CANCEL_ value is 17, command
         * failures 4, command timeouts 6, disconnects 2.
         */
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
        SUCCESS(0),
        INSUFFICIENT_BATTERY(19);

        private final int code;

        // Constructor
        UpgradeResult(int code)
        {
            this.code = code;
        }

        int getCode()
        {
            return code;
        }

        /**
         * Only SUCCESS counts as success, and it is also the only value with code 0.
         */
        boolean isSuccess()
        {
            return (this == SUCCESS);
        }
    }
    
    // This enum defines the possible events that can drive the firmware upgrade process.
    private enum UpgradeEvent
    {
        /**
         * Each state's onEvent has a case for every one of these ten constants.
         */
        command_response_received,
        device_connected,
        device_disconnected,
        download_complete,
        download_failed,
        download_progress,
        dfu_characteristics_received,
        timer_tick,
        user_cancel,
        user_upgrade,
    }
}
