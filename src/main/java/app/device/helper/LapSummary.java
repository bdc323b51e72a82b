/*
 * Runs a firmware upgrade as a state machine. A user upgrade request takes exclusive mode and uses
 * a cached firmware file or downloads one. It then builds a transfer for the bank opposite the
 * running image. From there it either sends the init transfer request at once or restarts the
 * device, waits for it to reconnect (and to be confirmed again when a confirmation helper exists),
 * and then sends it. User calls, downloader callbacks, a polling timer, connection callbacks and
 * incoming packets all become Events. These go through handleEvent, which dispatches to the
 * current State while holding the session monitor, so handlers never run concurrently. Ending
 * paths call resetToReady, which records an integer result code (0 for success) and releases
 * exclusive mode.
 */
package app.device.helper;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.deviceinfo.FirmwareRevisionPacket;
import app.ble.queue.adapter.BluetoothToggler;
import app.device.api.Capability;
import app.device.api.DeviceConnection;
import app.download.Downloader;
import app.download.FileDownloader;
import app.env.RunnablePoller;
import app.firmware.BankSide;
import app.firmware.FirmwarePackage;
import app.firmware.FirmwareTransfer;
import app.firmware.FirmwareVersion;
import app.fcp.response.EndTransferPacket;
import app.fcp.response.InitDataTransferPacket;
import app.fcp.response.ReadDeviceInfoResponsePacket;
import app.fcp.response.ResponsePacket;
import app.log.PrefixLogger;
import app.packet.Packet;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Firmware helper built on FirmwareControlPointHelper; the value 57346 handed to super is the same
 * one requested by requestExclusiveMode, and all public entry points funnel into handleEvent.
 */
class LapSummary extends FirmwareControlPointHelper {
    @NonNull
    private static final String TAG= "FCP_HelperGen2";

    /**
     * Only RestartState checks this: because setState restarts the timer on entering an active
     * state, a reconnect that has not arrived by 30 elapsed seconds after the restart began fails
     * the run with code 2.
     */
    private static final long TIMEOUT_SECONDS= 30L;
    /**
     * Each data packet is encoded into a fresh buffer of this many bytes; sendDataPacket sends
     * only the bytes up to the position the encoder reached.
     */
    public static final int BUFFER_SIZE= 20;

    /**
     * setState delivers entry to every state it is given (every entry handler is empty),
     * timer_tick comes from the poller, and the rest come from user calls, downloader, connection
     * and packet callbacks.
     */
    private enum Event {
        user_upgrade,
        user_cancel,
        download_progress,
        download_complete,
        download_failed,
        timer_tick,
        init_transfer_req_rsp,
        data_packet_req_rsp,
        end_transfer_req_rsp,
        device_connected,
        device_disconnected,
        confirmation_accepted,
        confirmation_failed,
        entry
    }

    /**
     * All fields are read and written only under the session monitor. firmware and download double
     * as in-progress guards: prepareRestart and startDownload claim them only when null, and
     * resetToReady clears both.
     */
    private class Session2 {
        /**
         * Counts failed init-transfer responses in InitFlashState; resetToReady sets it back to 0
         * so each run gets the same number of retries.
         */
        int retryCount;
        State state;
        /**
         * Reported by getFirmwareVersion: null before any run and while a run that started with
         * code 0 is in progress, otherwise the last result code.
         */
        Integer resultCode;
        FirmwareTransfer firmware;
        ReadDeviceInfoResponsePacket initRequest;
        FileDownloader download;
        FirmwareRevisionPacket revisionPacket;
        /**
         * state must never be null because setState reads its class before replacing it; starting
         * in ReadyState makes the constructor's setState call a same-class no-op apart from
         * delivering entry.
         */
        Session2() {
            this.state= new ReadyState();
        }
    }


    ///
    // Log tracing.
    //
    @NonNull
    private final PrefixLogger log= new PrefixLogger(TAG);

    /**
     * Used only after a successful end-transfer response, where a toggle is scheduled before the
     * run resets to ready.
     */
    @NonNull
    private final BluetoothToggler pacer;

    // Context necessary for downloading file.
    @NonNull
    private final Context context;


    ///
    // Monitor lock instance with state accessed by multiple threads.
    //
    @NonNull
    private final Session2 session= new Session2();

    ///
    // Simple timer to abort hanging procedures.
    //
    @NonNull
    private final RunnablePoller timer= RunnablePoller.create(1000, TAG, new Runnable() {
        @Override
        public void run() {
            // Ticks go through handleEvent under the session lock like every other event;
            // ReadyState logs them as unexpected, which is why setState stops the timer on
            // entering an inactive state.
            handleEvent(Event.timer_tick);
        }
    });

    /**
     * Registered on the confirmation helper by RestartState when the device reconnects; it turns
     * confirmation outcomes into events for ReconfirmState.
     */
    private final DeviceConnection.ConnectionListener confirmationListener= new DeviceConnection.ConnectionListener() {
        @Override
        public void onConnected() {

        }

        @Override
        public void onStateChanged(@NonNull DeviceConnection.ConnectionState newState, @Nullable DeviceConnection.ConnectionError errorCode) {
            log.info("onConfirmationProcedureStateChange", newState, errorCode);
            // FAILED and REJECTED both become confirmation_failed, and the waiting and ready
            // states change nothing. An unknown constant throws. Only a run waiting for
            // reconfirmation takes these events.
            synchronized (session) {
                if (!(session.state instanceof ReconfirmState)) {
                    return;
                }
            }
            // The state check and the dispatch take the lock separately, so if the state changes
            // in between, the event reaches the new state; ReadyState ignores
            // confirmation_accepted and logs confirmation_failed as unexpected, and the remaining
            // states log both as unexpected.
            switch (newState) {
            case FAILED:
                handleEvent(Event.confirmation_failed);
                break;
            case REJECTED:
                handleEvent(Event.confirmation_failed);
                break;
            case ACCEPTED:
                handleEvent(Event.confirmation_accepted);
                break;
            case WAITING_SETUP:
                // do nothing
                break;
            case WAITING_USER_CONFIRMATION:
                // do nothing
                break;
            case READY:
                // do nothing
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + newState);
            }
        }
    };

    /**
     * initRequest and revisionPacket may later be replaced by incoming packets of types 34 and 37
     * in processPacket, so the transfer always uses the most recent ones.
     */
    public LapSummary(@NonNull Context context, @NonNull FirmwareControlHost device, ReadDeviceInfoResponsePacket initRequest, FirmwareRevisionPacket revisionPacket) {
        super(device, 57346);
        this.context = context;
        this.pacer= new BluetoothToggler(context, 1000, TAG);
        // Store packets to read the current state of firmware before transfer, and pass it to the pipe packets.
        this.session.initRequest= initRequest;
        this.session.revisionPacket= revisionPacket;

        // Session2 already holds a ReadyState, so setState finds the same class, keeps the
        // existing instance and only delivers entry to the new one.
        setState(new ReadyState());
    }

    ///
    // Returns the location of the currently running image.
    //
    @NonNull
    private BankSide getFirmwareLocation() {
        // With no revision packet stored, this returns UNKNOWN; prepareRestart takes its opposite
        // and rejects anything other than A_SIDE or B_SIDE with code 13.
        synchronized (this.session) {
            // Obtain the firmware revision packet.
            if (this.session.revisionPacket != null) {
                return this.session.revisionPacket.getSide();
            } else {
                this.log.error("getCurrentFirmwareLocation FirmwareRevisionPacket not found");
                return BankSide.UNKNOWN;
            }
        }
    }

    private FirmwareControlHost getDevice() {
        return getHost();
    }

    /**
     * Swaps in ReadyState first, which stops the timer, so later events are judged by ReadyState.
     * It then clears the claimed firmware and download so a new run can claim them, stores the
     * result code for getFirmwareVersion and resets the retry count. It cancels any download that
     * is still attached, and releases exclusive mode without asserting, so a failed release is
     * only logged.
     */
    private void resetToReady(int resultCode) {
        this.log.infoOrError(resultCode == 0, "gotoReadyState", resultCode);
        setState(new ReadyState());
        FileDownloader download;
        synchronized (this.session) {
            this.session.firmware= null;
            download= this.session.download;
            this.session.download= null;
            this.session.resultCode= resultCode;
            this.session.retryCount= 0;
        }
        if (download != null) {
            download.cancel();
        }
        releaseExclusiveMode(false);
    }

    @Nullable
    private Integer handleEvent(Event event, Object... args) {
        synchronized (this.session) {
            if (event != Event.timer_tick) {
                this.log.verbose("handleEvent", event, "in", this.session.state);
            }
            return this.session.state.handleEvent(event, args);
        }
    }

    /**
     * Returns 0 once the firmware is claimed and reset; otherwise 2 when disconnected, 13 when the
     * target bank is neither side, 11 when the package cannot be built, 10 when it holds no
     * firmware, and 16 when another run already claimed one. The target is the opposite of the
     * running bank, and fromFile gets true only when that target is A_SIDE.
     */
    private int prepareRestart(@Nullable File file) {
        this.log.info("prepareRestart", file);
        int result;
        if (getDevice().isConnected()) {
            BankSide side = getFirmwareLocation().opposite();
            if (side == BankSide.A_SIDE || side == BankSide.B_SIDE) {
                FirmwarePackage pack= FirmwarePackage.fromFile(file, side == BankSide.A_SIDE);
                if (pack != null) {
                    this.log.info("upgradeFirmware package creation from file OK", side);
                    // getFirmwareB is preferred and getFirmwareA is the fallback; only when both
                    // are null does this fail with code 10.
                    FirmwareTransfer firmware= pack.getFirmwareB();
                    if (firmware == null) {
                        this.log.error("prepareRestart encrypted not found, using plain");
                        firmware= pack.getFirmwareA();
                    }
                    if (firmware != null) {
                        boolean isStarting;
                        // Check and claim happen in one locked block, so of two overlapping calls
                        // only one sees null and starts; the other gets 16 and its firmware is
                        // discarded.
                        synchronized (this.session) {
                            isStarting= this.session.firmware == null;
                            if (isStarting) {
                                this.session.firmware= firmware;
                            }
                        }
                        if (isStarting) {
                            // Reset only by the caller that won the claim, so a transfer already
                            // running is never rewound.
                            firmware.reset();
                            result= 0;
                        } else {
                            this.log.error("prepareRestart firmware procedure already in progress");
                            result= 16;
                        }
                    } else {
                        this.log.error("prepareRestart neither encrypted not plain firmware found");
                        result= 10;
                    }
                } else {
                    this.log.error("prepareRestart package creation from file FAILED", file);
                    result= 11;
                }
            } else {
                this.log.error("prepareRestart invalid target firmware location", side);
                result= 13;
            }
        } else {
            this.log.error("prepareRestart device is not connected");
            result= 2;
        }
        return result;
    }

    /**
     * Reports what isStringSupported(TAG) returns; with assertSuccess true a false result throws
     * AssertionError, which only RestartState requests.
     */
    private boolean releaseExclusiveMode(boolean assertSuccess) {
        boolean ok= isStringSupported(TAG);
        this.log.infoOrError(ok, "releaseExclusiveMode assert=", assertSuccess, "ok=", ok);
        if (assertSuccess && !ok) {
            throw new AssertionError();
        }
        return ok;
    }

    /**
     * Connections for which isRflkt is true get both values, others only the one passed to super.
     * ReadyState asks without asserting and turns failure into code 1; ReconfirmState asserts.
     */
    private boolean requestExclusiveMode(boolean assertSuccess) {
        boolean ok;
        if (getDevice().getConnection().isRflkt()) {
            ok= setStringValues(TAG, 57346, 57350);
        } else {
            ok= setStringValues(TAG, 57346);
        }
        this.log.infoOrError(ok, "requestExclusiveMode assert=", assertSuccess, "ok=", ok);
        if (assertSuccess && !ok) {
            throw new AssertionError();
        }
        return ok;
    }

    @Nullable
    private Integer sendDataPacket(FirmwareTransfer firmware) {
        Integer progress= null;
        ByteBuffer buffer= ByteBuffer.allocate(BUFFER_SIZE);
        byte opcode= firmware.encodeDataPacket(buffer);
        if (opcode == 4 || opcode == 5 || opcode == 6 || opcode == 7) {
            // Only opcode 5 reports the transfer progress.
            if (opcode == 5) {
                progress= firmware.getPercentComplete();
            }
            // The bytes from 0 up to the encoder's position are copied out; for example, if the
            // encoder wrote 13 bytes the position is 13 and a 13-byte packet is written.
            int size= buffer.position();
            byte[] packet= new byte[size];
            buffer.position(0);
            for (int i = 0; i < size; ++i) {
                packet[i]= buffer.get();
            }
            sendWriteCommandDefault(packet, 106);
        } else {
            this.log.error("sendDataPacket unexpected opcode", (int) opcode, opcode);
        }
        return progress;
    }

    /**
     * Requires session.firmware to be set; every caller runs after prepareRestart returned 0 and
     * before resetToReady clears it. The request carries the firmware's first address, its
     * encryption flag and the last stored device info packet.
     */
    private void sendInitTransferRequest() {
        this.log.info("sendInitTransferRequest");
        ReadDeviceInfoResponsePacket initRequest;
        FirmwareTransfer firmware;
        synchronized (this.session) {
            initRequest= this.session.initRequest;
            firmware= this.session.firmware;
        }
        byte[] packet= InitDataTransferPacket.buildInitTransferRequest(firmware.getFirstAddress(), firmware.getEncryptionFlag(), initRequest);
        sendWriteCommandDefault(packet, 33);
    }

    /**
     * Sent on cancel once the device may be in a transfer (init, flash or reconfirm states) and
     * after every end-transfer response.
     */
    private void sendRebootRequest() {
        this.log.info("sendRebootRequest");
        writeByte((byte) 8, 105);
    }

    private void setResultCode(@Nullable Integer resultCode) {
        synchronized (this.session) {
            this.session.resultCode= resultCode;
        }
    }

    /**
     * States are compared by class, so asking for the state already in place keeps the existing
     * instance (and its progress) and neither logs nor touches the timer. Only on a real change is
     * the log prefix set and the timer restarted or stopped, so elapsed seconds count from entry
     * into the state. entry goes to the passed object even when it was not installed.
     */
    private void setState(State state) {
        synchronized (this.session) {
            State oldState= this.session.state;
            boolean changed= !this.session.state.getClass().equals(state.getClass());
            if (changed) {
                this.session.state= state;
            }
            if (changed) {
                this.log.info("setState", oldState, ">>", state);
                this.log.setPrefix(state.toString());
                if (state.isActive()) {
                    this.timer.restart();
                } else {
                    this.timer.stop();
                }
            }
            state.handleEvent(Event.entry);
        }
    }

    /**
     * Download errors map to codes: CONNECTION_ERROR and CONNECTION_TIMEOUT give 7, SERVER_ERROR
     * gives 8, CANCELLED is ignored and any other constant throws. Returns 0 when started, 8 when
     * start fails and 16 when a download is already claimed, in which case the new downloader is
     * never started.
     */
    private int startDownload(String url, File downloadPath) {
        this.log.info("startDownload", url, downloadPath);
        // The callbacks re-enter handleEvent, so whatever thread the downloader uses, its events
        // are serialized with all others by the session lock.
        FileDownloader download= new FileDownloader(url, downloadPath, this.context, new FileDownloader.FileDownloadListener() {
            @Override
            public void onDownloadComplete(@NonNull FileDownloader downloader, @NonNull File file) {
                log.info("onDownloadComplete", file);
                handleEvent(Event.download_complete, file);
            }

            @Override
            public void onProgressChanged(@NonNull FileDownloader downloader, int progressPercent) {
                log.info("onDownloadProgressChanged", progressPercent);
                handleEvent(Event.download_progress, progressPercent);
            }

            @Override
            public void onDownloadFailed(@NonNull FileDownloader downloader, @NonNull Downloader.DownloadError errorCode) {
                log.info("onDownloadFailed", errorCode);
                switch (errorCode) {
                case CANCELLED:
                    // do nothing
                    break;
                case CONNECTION_ERROR:
                    handleEvent(Event.download_failed, 7);
                    break;
                case CONNECTION_TIMEOUT:
                    handleEvent(Event.download_failed, 7);
                    break;
                case SERVER_ERROR:
                    handleEvent(Event.download_failed, 8);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + errorCode);
                }
            }
        });
        boolean isStarting;
        synchronized (this.session) {
            isStarting= this.session.download == null;
            if (isStarting) {
                this.session.download= download;
            }
        }
        if (isStarting) {
            // A failed start leaves the downloader claimed; ReadyState follows any nonzero result
            // with resetToReady, which clears the slot.
            if (download.start().isSuccess()) {
                return 0;
            } else {
                this.log.error("startDownload the request to start download FAILED");
                return 8;
            }
        } else {
            this.log.error("startDownload download already in progress");
            return 16;
        }
    }

    @Override
    protected void clearListeners() {

    }

    @Override
    public int writeControlPoint(FirmwareVersion version) {
        int resultCode= handleEvent(Event.user_upgrade, version);
        if (resultCode == 0) {
            setResultCode(null);
        } else {
            setResultCode(resultCode);
        }
        return resultCode;
    }

    @Override
    public int getControlPointStatus() {
        synchronized (this.session) {
            return session.state.getProgressBase();
        }
    }

    @Override
    @Nullable
    public Integer getFirmwareVersion() {
        synchronized (this.session) {
            return session.resultCode;
        }
    }

    @Override
    public int getUpgradeProgress() {
        synchronized (this.session) {
            return session.state.getProgress();
        }
    }

    @Override
    public void resetControlPoint() {
        this.log.info("cancelFirmwareUpgrade");
        handleEvent(Event.user_cancel);
    }

    @Override
    public boolean isFirmwareReady() {
        synchronized (this.session) {
            return session.state.isActive();
        }
    }

    @Override
    protected void onConnected() {
        this.log.info("onDeviceConnected");
        handleEvent(Event.device_connected);
    }

    @Override
    protected void onTransitionStart() {
        this.log.info("onDeviceNotConnected");
        handleEvent(Event.device_disconnected);
    }

    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
        case 34:
            synchronized (this.session) {
                this.session.initRequest= (ReadDeviceInfoResponsePacket) packet;
            }
            break;
        case 33:
            this.log.verbose("processPacket", packet);
            handleEvent(Event.init_transfer_req_rsp, packet);
            break;
        case 23:
            this.log.verbose("processPacket", packet);
            handleEvent(Event.data_packet_req_rsp, packet);
            break;
        case 31:
            this.log.verbose("processPacket", packet);
            handleEvent(Event.end_transfer_req_rsp, packet);
            break;
        case 37:
            synchronized (this.session) {
                this.session.revisionPacket= (FirmwareRevisionPacket) packet;
            }
            break;
        }
    }

    /**
     * getProgress and getProgressBase back the public progress getters, handleEvent returns a
     * result code or null, and isActive decides in setState whether the timer runs; only
     * ReadyState overrides it to false.
     */
    private abstract class State {
        abstract int getProgress();
        abstract int getProgressBase();
        @Nullable
        abstract Integer handleEvent(Event event, Object... args);
        @Override
        public abstract String toString();
        boolean isActive() {
            return true;
        }
    }

    private class DownloadState extends State {
        /**
         * Remembers the last reported download percentage so a repeated value is not notified
         * twice; it becomes the value of getUpgradeProgress.
         */
        private int lastProgress= 0;

        @Override
        public int getProgress() {
            return this.lastProgress;
        }

        @Override
        public int getProgressBase() {
            return -1;
        }

        @Override
        @Nullable
        public Integer handleEvent(Event event, Object... args) {
            Integer resultCode= null;
            switch (event) {
            case entry:
                break;
            case user_upgrade:
                resultCode= 16;
                break;
            case user_cancel:
                resultCode= 17;
                // session.download is non-null here, since this state is entered only after
                // startDownload claimed it and download_complete leaves the state or resets.
                FileDownloader download;
                synchronized (session) {
                    download= session.download;
                }
                download.cancel();
                notifyFirmwareUpgradeFailed(resultCode);
                resetToReady(resultCode);
                break;
            case download_progress:
                int progress= (int) args[0];
                if (progress != this.lastProgress) {
                    this.lastProgress= progress;
                    notifyFirmwareDownloadProgressChanged(progress, false);
                }
                break;
            case download_complete:
                File downloaded= (File) args[0];
                // Cleared before preparing so that a later resetToReady finds no finished
                // downloader to cancel.
                synchronized (session) {
                    session.download= null;
                }
                // Any failure code from prepareRestart is both notified and stored; for example, a
                // disconnect during the download reports 2.
                int prepareResult= prepareRestart(downloaded);
                if (prepareResult == 0) {
                    this.lastProgress= 100;
                    notifyFirmwareDownloadProgressChanged(this.lastProgress, true);
                    // Devices with extended access go straight to the transfer, the others restart first.
                    if (getHost().getConnection().isRflkt()) {
                        sendInitTransferRequest();
                        setState(new InitFlashState());
                    } else {
                        postInterrupt(TAG+" DOWNLOAD COMPLETE");
                        notifyFirmwareFlashProgressChanged(0, false);
                        setState(new RestartState());
                    }
                } else {
                    log.error("prepareRestart FAILED", prepareResult);
                    notifyFirmwareUpgradeFailed(prepareResult);
                    resetToReady(prepareResult);
                }
                break;
            case download_failed:
                int failure= (Integer) args[0];
                notifyFirmwareUpgradeFailed(failure);
                resetToReady(failure);
                break;
            case timer_tick:
                // No timeout is applied while downloading; ticks only log at elapsed multiples of
                // 5 seconds, such as 5, 10 and 15.
                long seconds= timer.getElapsedSeconds();
                if (seconds % 5L == 0L) {
                    log.info("Still DOWNLOADING...");
                }
                break;
            case device_connected:
                log.debug("Ignoring event", event, "in state", this);
                break;
            case device_disconnected:
                // A link drop during the download ends the run with code 2; resetToReady also
                // cancels the running download.
                notifyFirmwareUpgradeFailed(2);
                resetToReady(2);
                break;
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                log.error("Unexpected event", event, "in state", this);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return resultCode;
        }

        @Override
        public String toString() {
            return "DOWNLOAD";
        }
    }

    private class FlashState extends State {
        /**
         * Flash percentage for getControlPointStatus, updated only when sendDataPacket returns a
         * new value; getProgress stays at 100 because the download is done.
         */
        private int lastProgress= 0;

        @Override
        public int getProgress() {
            return 100;
        }

        @Override
        public int getProgressBase() {
            return this.lastProgress;
        }

        @Override
        @Nullable
        public Integer handleEvent(Event event, Object... args) {
            Integer resultCode= null;
            switch (event) {
            case entry:
                break;
            case user_upgrade:
                resultCode= 16;
                break;
            case user_cancel:
                sendRebootRequest();
                notifyFirmwareUpgradeFailed(17);
                resetToReady(17);
                break;
            // Each data response triggers one more packet while data is pending, so the transfer
            // advances at the device's pace; progress is notified only when the percentage
            // changes.
            case data_packet_req_rsp:
                FirmwareTransfer firmware;
                synchronized (session) {
                    firmware= session.firmware;
                }
                if (firmware.hasPendingData()) {
                    Integer progress= sendDataPacket(firmware);
                    if (progress != null && progress != this.lastProgress) {
                        this.lastProgress= progress;
                        notifyFirmwareFlashProgressChanged(this.lastProgress, false);
                    }
                } else {
                    log.info("firmware has no more data");
                }
                break;
            case end_transfer_req_rsp:
                ResponsePacket rsp= (EndTransferPacket) args[0];
                // The reboot request is sent whatever the outcome of the transfer.
                sendRebootRequest();
                // Success reports flash progress 100 as complete, schedules the toggle and resets
                // with 0; a failed end response is reported as code 4.
                if (rsp.isSuccess()) {
                    notifyFirmwareFlashProgressChanged(100, true);
                    pacer.scheduleToggle(1000);
                    resetToReady(0);
                } else {
                    log.error("FCPR_EndTransferPacket failed");
                    notifyFirmwareUpgradeFailed(4);
                    resetToReady(4);
                }
                break;
            case timer_tick:
                long seconds= timer.getElapsedSeconds();
                if (seconds % 5L == 0L) {
                    log.info("Still FLASHING...");
                }
                break;
            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
            case init_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                log.error("Unexpected event", event, "in state", this);
                break;
            case device_disconnected:
                notifyFirmwareUpgradeFailed(2);
                resetToReady(2);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return resultCode;
        }

        @Override
        public String toString() {
            return "FLASH";
        }
    }

    /**
     * Waits for the response to the init transfer request; success sends the first data packet and
     * hands over to FlashState.
     */
    private class InitFlashState extends State {
        @Override
        public int getProgress() {
            return 100;
        }

        @Override
        public int getProgressBase() {
            return 0;
        }

        @Override
        @Nullable
        public Integer handleEvent(Event event, Object... args) {
            Integer resultCode= null;
            switch (event) {
            case entry:
                break;
            case user_upgrade:
                resultCode= 16;
                break;
            case user_cancel:
                sendRebootRequest();
                notifyFirmwareUpgradeFailed(17);
                resetToReady(17);
                break;
            case init_transfer_req_rsp:
                InitDataTransferPacket rsp= (InitDataTransferPacket) args[0];
                FirmwareTransfer firmware;
                synchronized (session) {
                    firmware= session.firmware;
                }
                if (rsp.isSuccess()) {
                    log.info("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket OK");
                    // The bootloader version is passed to the firmware only when the response says
                    // it is known; otherwise the firmware keeps its own setting.
                    if (rsp.getBootloaderCommandVersionKnown()) {
                        log.info("setBootloadCommandVersion", rsp.getBootloaderCommandVersion());
                        firmware.setBootloaderVersion(rsp.getBootloaderCommandVersion());
                    }
                    // The run stops with code 9 only when the device is known not to support
                    // encryption; an unknown answer proceeds to the transfer.
                    if (rsp.getSupportsEncryptionKnown() && !rsp.getSupportsEncryption()) {
                        log.error("device does not support encrypted firmware");
                        postInterrupt(TAG+" ENCRYPTED_NOT_SUPPORTED");
                        notifyFirmwareUpgradeFailed(9);
                        resetToReady(9);
                    } else {
                        // The progress returned for this first packet is not used, so FlashState
                        // starts from 0.
                        sendDataPacket(firmware);
                        setState(new FlashState());
                    }
                } else {
                    // The init request is retried twice before giving up.
                    synchronized (session) {
                        // retryCount starts at 0, so the first and second failures resend the
                        // request (counts 1 and 2) and the third (count 3) fails the run with code
                        // 4.
                        if (++session.retryCount > 2) {
                            log.error("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - done");
                            notifyFirmwareUpgradeFailed(4);
                            resetToReady(4);
                        } else {
                            log.warn("handleEvent_INITIALIZING_FLASH FCPR_InitDataTansferPacket FAILED - retry");
                            sendInitTransferRequest();
                            // Restarting the timer resets the elapsed seconds that the tick
                            // logging counts from, since the class stays the same and setState is
                            // not called.
                            timer.restart();
                        }
                    }
                }
                break;
            case download_progress:
            case download_complete:
            case download_failed:
            case device_connected:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                log.error("Unexpected event", event, "in state", this);
                break;
            case timer_tick:
                long seconds= timer.getElapsedSeconds();
                if (seconds % 5L == 0L) {
                    log.info("Still INITIALIZING FLASH...");
                }
                break;
            case device_disconnected:
                notifyFirmwareUpgradeFailed(2);
                resetToReady(2);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return resultCode;
        }

        @Override
        public String toString() {
            return "INIT_FLASH";
        }
    }

    /**
     * Waits for the device to come back after the interrupt posted when the download finished or
     * was not needed; it is the only state with a timeout.
     */
    private class RestartState extends State {
        @Override
        public int getProgress() {
            return 100;
        }

        @Override
        public int getProgressBase() {
            return 0;
        }

        @Override
        @Nullable
        public Integer handleEvent(Event event, Object... args) {
            Integer resultCode= null;
            switch (event) {
            case entry:
                break;
            case user_upgrade:
                resultCode= 16;
                break;
            case user_cancel:
                notifyFirmwareUpgradeFailed(17);
                resetToReady(17);
                break;
            case device_connected:
                // Without a confirmation helper the transfer starts at once. With one, exclusive
                // mode is released (asserting success), the listener is added and isPaired is
                // called, and the run waits in ReconfirmState. This runs under the session lock,
                // so a callback from another thread waits at the listener's state check until
                // ReconfirmState is installed.
                DeviceConnection connection= (DeviceConnection) getHost().findHelper(Capability.CapabilityType.ConfirmConnection);
                if (connection != null) {
                    // The connection has to be confirmed again before the transfer starts.
                    releaseExclusiveMode(true);
                    connection.addListener(confirmationListener);
                    connection.isPaired();
                    setState(new ReconfirmState());
                } else {
                    sendInitTransferRequest();
                    setState(new InitFlashState());
                }
                break;
            case timer_tick:
                long seconds= timer.getElapsedSeconds();
                if (seconds % 5L == 0L) {
                    log.info("Still RESTARTING...");
                }
                // The timer was restarted on entry, so with TIMEOUT_SECONDS of 30 the tick at 30
                // elapsed seconds fails the run with code 2, and each later tick that still finds
                // this state would do the same.
                if (seconds >= TIMEOUT_SECONDS) {
                    log.error("TIMEOUT");
                    notifyFirmwareUpgradeFailed(2);
                    resetToReady(2);
                }
                break;
            case device_disconnected:
                log.debug("Ignoring event", event, "in state", this);
                break;
            case download_progress:
            case download_complete:
            case download_failed:
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_accepted:
            case confirmation_failed:
                log.error("Unexpected event", event, "in state", this);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return resultCode;
        }

        @Override
        public String toString() {
            return "RESTART";
        }
    }

    /**
     * Waits for the confirmation helper to report an outcome; there is no timeout here, so only a
     * confirmation result, a disconnect or a cancel moves on.
     */
    private class ReconfirmState extends State {
        @Override
        public int getProgress() {
            return 100;
        }

        @Override
        public int getProgressBase() {
            return 0;
        }

        @Nullable
        @Override
        Integer handleEvent(Event event, Object... args) {
            Integer resultCode= null;
            switch (event) {
                case entry:
                    break;
                case user_upgrade:
                    resultCode= 16;
                    break;
                case user_cancel:
                    sendRebootRequest();
                    notifyFirmwareUpgradeFailed(17);
                    resetToReady(17);
                    break;
                case download_progress:
                case download_complete:
                case download_failed:
                case device_connected:
                case init_transfer_req_rsp:
                case data_packet_req_rsp:
                case end_transfer_req_rsp:
                    log.error("Unexpected event", event, "in state", this);
                    break;
                case confirmation_accepted:
                    // The exclusive mode released before the confirmation is requested again.
                    requestExclusiveMode(true);
                    sendInitTransferRequest();
                    setState(new InitFlashState());
                    break;
                // Both FAILED and REJECTED arrive here and end the run with code 2, as a
                // disconnect does.
                case confirmation_failed:
                    notifyFirmwareUpgradeFailed(2);
                    resetToReady(2);
                    break;
                case timer_tick:
                    long seconds= timer.getElapsedSeconds();
                    if (seconds % 5L == 0L) {
                        log.info("Still RECONFIRMING_CONNECTION...");
                    }
                    break;
                case device_disconnected:
                    notifyFirmwareUpgradeFailed(2);
                    resetToReady(2);
                    break;
                default:
                    throw new AssertionError("Unexpected enum constant " + event);
            }
            return resultCode;
        }

        @Override
        public String toString() {
            return "CONF_CONN";
        }
    }

    /**
     * The only idle state: it accepts user_upgrade and either starts a download or goes straight
     * to the restart or transfer. Failures here are returned to writeControlPoint and stored, not
     * notified to listeners.
     */
    private class ReadyState extends State {
        @Override
        public int getProgress() {
            return -1;
        }

        @Override
        public int getProgressBase() {
            return -1;
        }

        @Override
        @Nullable
        public Integer handleEvent(Event event, Object... args) {
            Integer resultCode= null;
            switch (event) {
            case entry:
                break;
            case user_upgrade:
                // Without exclusive mode nothing has been claimed, so the code 1 is returned
                // without a reset.
                if (requestExclusiveMode(false)) {
                    FirmwareVersion firmwareVersion= (FirmwareVersion) args[0];
                    // The same path serves as cache and as download target, so a file downloaded
                    // once is reused by the next upgrade of that version.
                    File targetPath= firmwareVersion.getFile(context, FirmwareVersion.FileType.WFFIRMWARE);

                    if (targetPath.isFile()) {
                        // Firmware file found in cache, proceed directly to update.
                        resultCode= prepareRestart(targetPath);
                        if (resultCode == 0) {
                            // No download needed: report it as complete.
                            notifyFirmwareDownloadProgressChanged(100, true);
                            // Devices with extended access go straight to the transfer, the others restart first.
                            if (getHost().getConnection().isRflkt()) {
                                sendInitTransferRequest();
                                setState(new InitFlashState());
                            } else {
                                postInterrupt(TAG+" DOWNLOAD NOT NEEDED");
                                notifyFirmwareFlashProgressChanged(0, false);
                                setState(new RestartState());
                            }
                        } else {
                            log.error("prepareRestart FAILED", resultCode);
                            // resetToReady from within ReadyState installs no new state, but still
                            // clears the claimed firmware, stores the code and releases exclusive
                            // mode.
                            resetToReady(resultCode);
                        }
                    } else {
                        // Download firmware file.
                        String url= firmwareVersion.getUrl(FirmwareVersion.FileType.WFFIRMWARE);
                        // On success this state hands over to DownloadState, whose callbacks
                        // continue the run; failure codes 8 or 16 are reset and returned.
                        resultCode= startDownload(url, targetPath);
                        if (resultCode == 0) {
                            setState(new DownloadState());
                        } else {
                            log.error("startDownload FAILED", resultCode);
                            resetToReady(resultCode);
                        }
                    }
                } else {
                    // The exclusive mode could not be obtained.
                    resultCode= 1;
                }
                break;
            case user_cancel:
            case device_connected:
            case device_disconnected:
            case confirmation_accepted:
                log.debug("Ignoring event", event, "in state", this);
                break;
            case download_progress:
            case download_complete:
            case download_failed:
            case timer_tick:
            case init_transfer_req_rsp:
            case data_packet_req_rsp:
            case end_transfer_req_rsp:
            case confirmation_failed:
                log.error("Unexpected event", event, "in state", this);
                break;
            default:
                throw new AssertionError("Unexpected enum constant " + event);
            }
            return resultCode;
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public String toString() {
            return "READY";
        }
    }
}
