/*
 * Holds three independent state machines, Epo, GpsPosAssist and Fwu, each fed one event at a time
 * through its handle method with the caller's millisecond clock, an int and a string. Each machine
 * answers, where an event needs it, by writing requests, cancels and progress into the given
 * CruxObject. Every machine keeps its current step in a field that decides which OK and FAIL
 * events are taken, and restarts a step timer that its poll event checks against the shared
 * timeout. peer finds a machine by handle, and two reflection helpers turn result codes into the
 * names of their constants.
 */
package com.ralrevio.crux.product_specific.rnnr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeState;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrEpoSm.CruxRnnrEpoSmEvent;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrFwuSm.CruxRnnrFwuFileInfoVerificationType;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrFwuSm.CruxRnnrFwuSmEvent;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrGpsPosAssistSm.CruxRnnrGpsPosAssistSmEvent;
import com.ralrevio.crux.product_specific.rnnr.CruxRnnrGpsPosAssistSm.CruxRnnrGpsPosAssistSmState;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The core's watch state machines behind CruxRnnrEpoSm (satellite orbit file), CruxRnnrGpsPosAssistSm
 * (position assistance file) and CruxRnnrFwuSm (firmware upgrade). Each runs its steps one at a time
 * through the wrapper's callbacks, moves on with the matching OK event, gives up on a FAIL event, a
 * lost connection or a step that takes too long, and then waits for the next trigger.
 */
final class CruxRnnrMachines {

    private CruxRnnrMachines() {}

    /**
     * Shared step limit: Epo cancels once a step is 120 000 ms old, GpsPosAssist fails it at that
     * same age, and Fwu only once it is older than that.
     */
    static final long STEP_TIMEOUT_MS = 120_000;

    /** The machine that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    static <T> T peer(long handle, @NonNull Class<T> cls) {
        // A null lookup becomes an IllegalStateException naming the class and handle, so callers
        // get either a machine or an exception.
        T peer = com.ralrevio.crux.CruxPeers.get(handle, cls);
        if (peer == null) throw new IllegalStateException("no " + cls.getSimpleName() + " for handle " + handle);
        return peer;
    }

    /**
     * The satellite orbit (EPO) file: fetch it from the update server, list the watch's copies,
     * push it, and delete the watch's other (expired) copies.
     */
    static final class Epo {
        static final int IDLE = 0;
        static final int FETCH = 1;
        static final int FILE_INFO = 2;
        static final int PUSH = 3;
        static final int DELETE = 4;

        /** A pushed file serves this long before the next one is due. */
        static final int VALID_SEC = 24 * 3600;

        static final String EPO_URL = "https://updates.example/epo/EPO.DAT";

        @NonNull final String copyPath;
        int hwVersion;
        int state = IDLE;
        boolean connected;
        long stepStartMs;
        /**
         * Second stamp of the last successful push, taken from the PUSH_EPO_OK event; 0 means no
         * push yet, so begin skips the validity check.
         */
        int lastPushSec;
        /** The fetched file, and the watch's files found before the push ("path=0," each). */
        @NonNull String fetched = "";
        @NonNull String remoteFiles = "";

        Epo(@NonNull String copyPath, int hwVersion) {
            this.copyPath = copyPath;
            this.hwVersion = hwVersion;
        }

        /**
         * Returns false for events the current state does not take and for starts that cannot
         * begin; a refused fetch, list or push request also returns false, with the machine back
         * at IDLE.
         */
        boolean handle(@NonNull CruxObject out, long nowMs, int event, int intVal, @NonNull String strVal) {
            switch (event) {
                case CruxRnnrEpoSmEvent.ON_ENTRY:
                    return true;
                case CruxRnnrEpoSmEvent.ON_HW_VERSION_CHANGED:
                    hwVersion = intVal;
                    return true;
                case CruxRnnrEpoSmEvent.ON_CONNECT:
                    connected = true;
                    // The connect event's int is taken as the current time in seconds for the
                    // validity check, while the other triggers read the system clock.
                    return begin(out, nowMs, intVal);
                case CruxRnnrEpoSmEvent.NETWORK_AVAILABLE:
                case CruxRnnrEpoSmEvent.START_NOW:
                case CruxRnnrEpoSmEvent.DAILY_ALARM:
                    return begin(out, nowMs, (int) (System.currentTimeMillis() / 1000));
                case CruxRnnrEpoSmEvent.ON_CONNECT_LOST:
                    connected = false;
                    return cancel(out);
                case CruxRnnrEpoSmEvent.ON_POLL:
                    // Within the limit the poll just returns true; past it, cancel sends the
                    // cancel for the current step and returns true.
                    return state == IDLE || nowMs - stepStartMs < STEP_TIMEOUT_MS || cancel(out);
                case CruxRnnrEpoSmEvent.ON_FILE_PROGRESS:
                    stepStartMs = nowMs;
                    // Progress restarts the step timer in any state, and the event counts as taken
                    // only while a step runs.
                    return state != IDLE;
                case CruxRnnrEpoSmEvent.FETCH_FILE_OK:
                    if (state != FETCH) return false;
                    fetched = strVal;
                    return step(out, nowMs, FILE_INFO, CruxRnnrEpoSm.FILE_INFO_REQUEST_ID, remoteDir());
                case CruxRnnrEpoSmEvent.FILE_INFO_OK:
                    if (state != FILE_INFO) return false;
                    remoteFiles = strVal;
                    return step(out, nowMs, PUSH, CruxRnnrEpoSm.PUSH_FILE_REQUEST_ID, fetched);
                case CruxRnnrEpoSmEvent.PUSH_EPO_OK:
                    if (state != PUSH) return false;
                    // intVal is kept as the push time for begin's 24 hour check.
                    lastPushSec = intVal;
                    String expired = expired();
                    if (expired.isEmpty()) {
                        state = IDLE;
                        upToDate(out);
                        return true;
                    }
                    return step(out, nowMs, DELETE, CruxRnnrEpoSm.DELETE_EXPIRED_REQUEST_ID, expired);
                // A failed delete is treated like a successful one: the push already succeeded, so
                // the run ends up to date.
                case CruxRnnrEpoSmEvent.DELETE_EXPIRED_OK:
                case CruxRnnrEpoSmEvent.DELETE_EXPIRED_FAIL:
                    if (state != DELETE) return false;
                    state = IDLE;
                    upToDate(out);
                    return true;
                case CruxRnnrEpoSmEvent.FETCH_FILE_FAIL:
                case CruxRnnrEpoSmEvent.FILE_INFO_FAIL:
                case CruxRnnrEpoSmEvent.PUSH_EPO_FAIL:
                    // These failures go to IDLE in any state, with no cancel and no up-to-date
                    // report; the next trigger goes through begin again.
                    state = IDLE;
                    return true;
                default:
                    return false;
            }
        }

        @NonNull
        String remoteDir() {
            // Watch folder for the hardware version, e.g. /epo/3 for version 3; it is the folder
            // that is listed, and the one expired uses to name the pushed file.
            return "/epo/" + hwVersion;
        }

        /** The watch's files found before the push, other than the pushed one, comma separated. */
        @NonNull
        private String expired() {
            // Example: with hardware 3 and fetched /data/EPO.DAT the pushed path is
            // /epo/3/EPO.DAT, so from "/epo/3/EPO.DAT=0,/epo/3/OLD.DAT=0," only "/epo/3/OLD.DAT,"
            // is kept; entries are cut before their last '=' and empty ones are skipped.
            String pushed = remoteDir() + "/" + new File(fetched).getName();
            StringBuilder paths = new StringBuilder();
            for (String entry : remoteFiles.split(",")) {
                String path = entry.contains("=") ? entry.substring(0, entry.lastIndexOf('=')) : entry;
                if (!path.isEmpty() && !path.equals(pushed)) paths.append(path).append(',');
            }
            return paths.toString();
        }

        private boolean begin(@NonNull CruxObject out, long nowMs, int nowSec) {
            if (state != IDLE || !connected) return false;
            // Example: a push at second 1 000 000 and a trigger at 1 050 000 are 50 000 s apart,
            // under 86 400, so only up_to_date is sent and no step starts.
            if (lastPushSec > 0 && nowSec - lastPushSec < VALID_SEC) {
                upToDate(out);
                return true;
            }
            // A refused network check leaves the machine IDLE and returns false before any fetch.
            if (out.putCruxResponseVoid(CruxRnnrEpoSm.NETWORK_CHECK_REQUEST_ID, "network_check") == 0) return false;
            return step(out, nowMs, FETCH, CruxRnnrEpoSm.FETCH_EPO_REQUEST_ID, EPO_URL);
        }

        /**
         * Moves to the given state and restarts the timer before sending, so a zero return drops
         * back to IDLE without a cancel.
         */
        private boolean step(@NonNull CruxObject out, long nowMs, int next, int requestId, @NonNull String path) {
            state = next;
            stepStartMs = nowMs;
            if (out.putCruxResponseString(requestId, "request", path) == 0) {
                state = IDLE;
                return false;
            }
            return true;
        }

        private void upToDate(@NonNull CruxObject out) {
            // Reports the last push time and the validity period in seconds as a pair.
            out.putCruxResponseDouble2(CruxRnnrEpoSm.UP_TO_DATE_REQUEST_ID, "up_to_date", lastPushSec, VALID_SEC);
        }

        /**
         * Resets to IDLE first, then cancels the request of the step that was running; with no
         * step running nothing is sent, and it returns true in every case.
         */
        private boolean cancel(@NonNull CruxObject out) {
            int s = state;
            state = IDLE;
            switch (s) {
                case FETCH:
                    out.putCruxResponseVoid(CruxRnnrEpoSm.FETCH_EPO_CANCEL_REQUEST_ID, "cancel");
                    break;
                case FILE_INFO:
                    out.putCruxResponseVoid(CruxRnnrEpoSm.FILE_INFO_CANCEL_REQUEST_ID, "cancel");
                    break;
                case PUSH:
                    out.putCruxResponseVoid(CruxRnnrEpoSm.PUSH_FILE_CANCEL_REQUEST_ID, "cancel");
                    break;
                case DELETE:
                    out.putCruxResponseVoid(CruxRnnrEpoSm.DELETE_EXPIRED_CANCEL_REQUEST_ID, "cancel");
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /** The position assistance file: fetched and pushed whenever the watch asks for one. */
    static final class GpsPosAssist {
        /**
         * After a failure the machine waits this long in RECOVERY before it may start again.
         */
        static final long RECOVERY_MS = 60_000;

        /**
         * Upper bound for the requested file version, read as at least 1.
         */
        final int maxVersion;
        int hwVersion;
        int state = CruxRnnrGpsPosAssistSmState.READY;
        boolean network;
        boolean connected;
        /**
         * Set by a nonzero request event or START_NOW, and cleared by a zero request event or a
         * successful push, so a failed run is retried after recovery while it stays set.
         */
        boolean requested;
        long stepStartMs;

        GpsPosAssist(int maxVersion) {
            this.maxVersion = maxVersion;
        }

        /**
         * Each condition change goes through begin, so the fetch starts once the request,
         * connection and network are all present while the machine is READY.
         */
        boolean handle(@NonNull CruxObject out, long nowMs, int event, int intVal, @NonNull String strVal) {
            switch (event) {
                case CruxRnnrGpsPosAssistSmEvent.ON_ENTRY:
                    return true;
                case CruxRnnrGpsPosAssistSmEvent.NETWORK_AVAILABILITY_CHANGED:
                    network = intVal != 0;
                    return begin(out, nowMs);
                case CruxRnnrGpsPosAssistSmEvent.ON_CONNECTION_STATE_CHANGED:
                    connected = intVal != 0;
                    // A lost connection fails only a fetch or push in progress; in READY or
                    // RECOVERY nothing is sent.
                    if (!connected) return fail(out, nowMs);
                    return begin(out, nowMs);
                case CruxRnnrGpsPosAssistSmEvent.ON_GPS_POS_ASSIST_DATA_REQ_CHANGED:
                    requested = intVal != 0;
                    return begin(out, nowMs);
                case CruxRnnrGpsPosAssistSmEvent.ON_HW_VERSION_CHANGED:
                    hwVersion = intVal;
                    return true;
                case CruxRnnrGpsPosAssistSmEvent.START_NOW:
                    requested = true;
                    return begin(out, nowMs);
                case CruxRnnrGpsPosAssistSmEvent.ON_POLL:
                    // RECOVERY ends on the first poll at least 60 000 ms after the failure, and
                    // begin then retries at once if the other conditions still hold.
                    if (state == CruxRnnrGpsPosAssistSmState.RECOVERY) {
                        if (nowMs - stepStartMs >= RECOVERY_MS) {
                            state = CruxRnnrGpsPosAssistSmState.READY;
                            return begin(out, nowMs);
                        }
                    } else if (state != CruxRnnrGpsPosAssistSmState.READY && nowMs - stepStartMs >= STEP_TIMEOUT_MS) {
                        return fail(out, nowMs);
                    }
                    return true;
                case CruxRnnrGpsPosAssistSmEvent.ON_FILE_TRANSFER_PROGRESS:
                    stepStartMs = nowMs;
                    return true;
                case CruxRnnrGpsPosAssistSmEvent.FETCH_FILE_OK:
                    if (state != CruxRnnrGpsPosAssistSmState.FETCH_FILE) return false;
                    state = CruxRnnrGpsPosAssistSmState.PUSH_FILE;
                    stepStartMs = nowMs;
                    // A zero return from the push request is handled as a failure, so the push
                    // cancel, RECOVERY and a false complete follow.
                    return out.putCruxResponseString(CruxRnnrGpsPosAssistSm.PUSH_FILE_REQUEST_ID, "push", strVal) != 0
                            || fail(out, nowMs);
                case CruxRnnrGpsPosAssistSmEvent.PUSH_OK:
                    if (state != CruxRnnrGpsPosAssistSmState.PUSH_FILE) return false;
                    state = CruxRnnrGpsPosAssistSmState.READY;
                    requested = false;
                    // Reports complete as true; fail reports it as false.
                    out.putCruxResponseBoolean(CruxRnnrGpsPosAssistSm.UP_TO_DATE_REQUEST_ID, "complete", true);
                    return true;
                case CruxRnnrGpsPosAssistSmEvent.FETCH_FILE_FAIL:
                case CruxRnnrGpsPosAssistSmEvent.PUSH_FAIL:
                    return fail(out, nowMs);
                default:
                    return false;
            }
        }

        private boolean begin(@NonNull CruxObject out, long nowMs) {
            if (state != CruxRnnrGpsPosAssistSmState.READY || !requested || !connected || !network) return false;
            state = CruxRnnrGpsPosAssistSmState.FETCH_FILE;
            stepStartMs = nowMs;
            // Clamps the version to 1..max(maxVersion, 1): hardware 0 with a maximum of 4 asks for
            // v1, hardware 7 asks for v4, and a maximum of 0 always gives v1.
            int version = Math.min(Math.max(hwVersion, 1), Math.max(maxVersion, 1));
            return out.putCruxResponseString(CruxRnnrGpsPosAssistSm.FETCH_FILE_REQUEST_ID, "fetch",
                    "gps_pos_assist/v" + version) != 0 || fail(out, nowMs);
        }

        /**
         * Only a running fetch or push is failed: its request is cancelled, RECOVERY starts its 60
         * 000 ms wait from nowMs, and complete is reported false; in READY or RECOVERY this
         * returns true with no effect.
         */
        private boolean fail(@NonNull CruxObject out, long nowMs) {
            if (state == CruxRnnrGpsPosAssistSmState.FETCH_FILE) {
                out.putCruxResponseVoid(CruxRnnrGpsPosAssistSm.FETCH_FILE_CANCEL_REQUEST_ID, "cancel");
            } else if (state == CruxRnnrGpsPosAssistSmState.PUSH_FILE) {
                out.putCruxResponseVoid(CruxRnnrGpsPosAssistSm.PUSH_FILE_CANCEL_REQUEST_ID, "cancel");
            } else {
                return true;
            }
            state = CruxRnnrGpsPosAssistSmState.RECOVERY;
            stepStartMs = nowMs;
            out.putCruxResponseBoolean(CruxRnnrGpsPosAssistSm.UP_TO_DATE_REQUEST_ID, "complete", false);
            return true;
        }
    }

    /**
     * The firmware upgrade: learn the watch's version, fetch the version file (JSON with "version"
     * and an optional "path", relative to the version file's folder), and when it is newer fetch
     * the package, check the watch's files, push the package and have the watch install it; once
     * installed the pushed files are deleted from the watch. The upgrade state follows
     * CruxBoltUpgradeState.
     */
    static final class Fwu {
        static final int IDLE = 0;
        static final int VERSION_QUERY = 1;
        static final int FETCH_VERSION = 2;
        static final int FETCH_PACKAGE = 3;
        static final int FILE_INFOS = 4;
        static final int PUSH = 5;
        static final int INSTALL = 6;
        static final int DELETE = 7;

        /** The update server's folder of version files and packages, by device type and hardware version. */
        static final String FWU_URL = "https://updates.example/fwu/";

        /** The watch's folder that a package is pushed to. */
        static final String REMOTE_FWU_DIR = "/fwu";

        final int deviceType;
        @NonNull final String appDir;
        /**
         * Step of the run in progress; upgradeState is the last upgrade state, which goes out with
         * each progress entry.
         */
        int step = IDLE;
        int upgradeState = CruxBoltUpgradeState.UNKNOWN;
        boolean connected;
        boolean workout;
        /**
         * Watch firmware version once reported; when known, a start goes straight on to the
         * version file.
         */
        @Nullable String swVersion;
        @Nullable String latestVersion;
        @Nullable String packagePath;
        /**
         * URL of the last version file; relative package paths are resolved against its folder.
         */
        @Nullable String versionUrl;
        int hwVersion;
        long stepStartMs;

        Fwu(int deviceType, @NonNull String appDir) {
            this.deviceType = deviceType;
            this.appDir = appDir;
        }

        /**
         * Events that apply to one step are refused with false outside it; complete returns true,
         * so a handled failure reads as accepted.
         */
        boolean handle(@NonNull CruxObject out, long nowMs, int event, int intVal, @NonNull String strVal) {
            switch (event) {
                case CruxRnnrFwuSmEvent.ON_CONNECT:
                    connected = true;
                    return true;
                case CruxRnnrFwuSmEvent.ON_CONNECTION_LOST:
                    connected = false;
                    // A lost connection or a started workout ends a running run with its result;
                    // when idle, only the flag changes.
                    return step == IDLE || complete(out, CruxRnnrFwuResult.CONNECTION_LOST);
                case CruxRnnrFwuSmEvent.ON_WORKOUT_STARTED:
                    workout = true;
                    return step == IDLE || complete(out, CruxRnnrFwuResult.WORKOUT_STARTED);
                case CruxRnnrFwuSmEvent.ON_WORKOUT_STOPPED:
                    workout = false;
                    return true;
                case CruxRnnrFwuSmEvent.ON_HW_VERSION:
                    hwVersion = intVal;
                    return true;
                case CruxRnnrFwuSmEvent.ON_NW_AVAILABLE:
                // These events are accepted and have no effect here.
                case CruxRnnrFwuSmEvent.ON_APP_PROFILE:
                case CruxRnnrFwuSmEvent.ON_RELEASE_CHANNEL:
                case CruxRnnrFwuSmEvent.ON_PRE_START_DELAY_TIMEOUT:
                case CruxRnnrFwuSmEvent.ON_PRE_FETCH_FILE_INFOS_DELAY_TIMEOUT:
                    return true;
                case CruxRnnrFwuSmEvent.START:
                case CruxRnnrFwuSmEvent.ON_INTERACTION:
                case CruxRnnrFwuSmEvent.ON_PACKAGE_USER_UPDATE:
                    if (step != IDLE || !connected || workout) return false;
                    // Order of a start: network check, CHECKING at 0 percent, the version query,
                    // and then the version file if the version is already known; a zero return
                    // from either void request returns false.
                    if (out.putCruxResponseVoid(11 /* network check */, "network_check") == 0) return false;
                    state(out, CruxBoltUpgradeState.CHECKING, 0);
                    if (!go(out, nowMs, VERSION_QUERY) || out.putCruxResponseVoid(9 /* version query */, "version_query") == 0) return false;
                    // a version already reported needs no answer to the query
                    return swVersion == null || fetchVersion(out, nowMs);
                case CruxRnnrFwuSmEvent.ON_SW_VERSION:
                    // a start's baseline (a zero version) does not replace the version the device reported
                    if (swVersion == null || compareVersions(strVal, "0") != 0) swVersion = strVal;
                    if (step != VERSION_QUERY) return true;
                    return fetchVersion(out, nowMs);
                case CruxRnnrFwuSmEvent.ON_FETCH_VERSION_OK:
                    return step == FETCH_VERSION && onVersionFile(out, nowMs, strVal);
                case CruxRnnrFwuSmEvent.ON_FETCH_VERSION_FAIL:
                    return step == FETCH_VERSION && complete(out, CruxRnnrFwuResult.FETCH_VERSION_RSP_FAILED);
                case CruxRnnrFwuSmEvent.ON_FETCH_PACKAGES_PROGRESS:
                case CruxRnnrFwuSmEvent.ON_FILE_PROGRESS:
                    stepStartMs = nowMs;
                    // Progress re-sends the current upgrade state with the value clamped to
                    // 0..100, so 130 goes out as 100; in other steps it only restarts the timer.
                    if (step == FETCH_PACKAGE || step == PUSH) state(out, upgradeState, Math.max(0, Math.min(100, intVal)));
                    return step != IDLE;
                case CruxRnnrFwuSmEvent.ON_FETCH_PACKAGES_OK:
                    if (step != FETCH_PACKAGE) return false;
                    // Local path of the fetched package, walked as a folder tree by pushedFiles
                    // after install.
                    packagePath = strVal;
                    go(out, nowMs, FILE_INFOS);
                    // The file-info request lists the watch's package folder with MD5 verification
                    // before the push.
                    out.putCruxResponseString(4 /* file infos */, "path", REMOTE_FWU_DIR);
                    out.putCruxResponseInteger(4, "verificationType", CruxRnnrFwuFileInfoVerificationType.MD5);
                    return out.putCruxResponseVoid(4, "file_infos") != 0
                            || complete(out, CruxRnnrFwuResult.FETCH_FILE_INFOS_REQ_FAILED);
                case CruxRnnrFwuSmEvent.ON_FETCH_PACKAGES_FAIL:
                    return step == FETCH_PACKAGE && complete(out, CruxRnnrFwuResult.FETCH_PACKAGE_RSP_FAILED);
                case CruxRnnrFwuSmEvent.ON_FETCH_FILE_INFOS_OK:
                    if (step != FILE_INFOS) return false;
                    go(out, nowMs, PUSH);
                    state(out, CruxBoltUpgradeState.TRANSFERRING, 0);
                    // A missing package path is sent as an empty string.
                    return out.putCruxResponseString(6 /* push */, "push", packagePath != null ? packagePath : "") != 0
                            || complete(out, CruxRnnrFwuResult.PUSH_PACKAGE_REQ_FAILED);
                case CruxRnnrFwuSmEvent.ON_FETCH_FILE_INFOS_FAIL:
                    return step == FILE_INFOS && complete(out, CruxRnnrFwuResult.FETCH_FILE_INFOS_RSP_FAILED);
                case CruxRnnrFwuSmEvent.ON_PUSH_PACKAGES_OK:
                    if (step != PUSH) return false;
                    go(out, nowMs, INSTALL);
                    state(out, CruxBoltUpgradeState.READY_TO_INSTALL, 100);
                    return out.putCruxResponseInteger(8 /* upgrade action */, "action", CruxBoltUpgradeAction.INSTALL) != 0
                            || complete(out, CruxRnnrFwuResult.PUSH_PACKAGE_FAILED);
                case CruxRnnrFwuSmEvent.ON_PUSH_PACKAGES_FAIL:
                    return step == PUSH && complete(out, CruxRnnrFwuResult.PUSH_PACKAGE_FAILED);
                case CruxRnnrFwuSmEvent.ON_UPGRADE_STATE:
                    // Outside install the state is only recorded; it goes out with the next fetch
                    // or push progress.
                    if (step != INSTALL) {
                        upgradeState = intVal;
                        return true;
                    }
                    state(out, intVal, 0);
                    if (intVal == CruxBoltUpgradeState.PACKAGE_BAD) return complete(out, CruxRnnrFwuResult.VERIFY_FAIL);
                    // UP_TO_DATE after install moves on to deleting the pushed files, and if that
                    // request cannot be sent the run still ends with SUCCESS; other states keep
                    // waiting.
                    if (intVal == CruxBoltUpgradeState.UP_TO_DATE) {
                        go(out, nowMs, DELETE);
                        return out.putCruxResponseString(13 /* delete */, "delete", pushedFiles()) != 0
                                || complete(out, CruxRnnrFwuResult.SUCCESS);
                    }
                    return true;
                case CruxRnnrFwuSmEvent.ON_DELETE_FILES_OK:
                    return step == DELETE && complete(out, CruxRnnrFwuResult.SUCCESS);
                case CruxRnnrFwuSmEvent.ON_DELETE_FILES_FAIL:
                    return step == DELETE && complete(out, CruxRnnrFwuResult.DELETE_FILES_FAILED);
                case CruxRnnrFwuSmEvent.ON_POLL:
                    if (step != IDLE && nowMs - stepStartMs > STEP_TIMEOUT_MS) {
                        // The result follows the step that timed out; VERSION_QUERY and
                        // FETCH_VERSION both give FETCH_VERSION_RSP_TIMEOUT.
                        return complete(out, step == INSTALL ? CruxRnnrFwuResult.INSTALL_TIMEOUT
                                : step == PUSH ? CruxRnnrFwuResult.PUSH_PACKAGE_TIMEOUT
                                : step == FILE_INFOS ? CruxRnnrFwuResult.FETCH_FILE_INFOS_RSP_TIMEOUT
                                : step == FETCH_PACKAGE ? CruxRnnrFwuResult.FETCH_PACKAGE_RSP_TIMEOUT
                                : step == DELETE ? CruxRnnrFwuResult.DELETE_FILES_TIMEOUT
                                : CruxRnnrFwuResult.FETCH_VERSION_RSP_TIMEOUT);
                    }
                    return true;
                default:
                    return false;
            }
        }

        private boolean fetchVersion(@NonNull CruxObject out, long nowMs) {
            go(out, nowMs, FETCH_VERSION);
            // Example: device type 5 and hardware 3 give FWU_URL + "5/3/version.json"; a negative
            // hardware version is sent as 0.
            versionUrl = FWU_URL + deviceType + "/" + Math.max(hwVersion, 0) + "/version.json";
            return out.putCruxResponseString(0 /* fetch version */, "fetch_version", versionUrl) != 0
                    || complete(out, CruxRnnrFwuResult.FETCH_VERSION_REQ_FAILED);
        }

        /** The watch's paths of the pushed package's files, comma separated. */
        @NonNull
        private String pushedFiles() {
            StringBuilder paths = new StringBuilder();
            if (packagePath == null) return "";
            // Each regular file under the package folder becomes /fwu/ plus its relative path with
            // '/' separators and a trailing comma, so pkg/a.bin and pkg/sub/b.bin give
            // "/fwu/a.bin,/fwu/sub/b.bin," in walk order; a read error gives an empty list.
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(packagePath).toPath())) {
                files.filter(Files::isRegularFile).forEach(f -> paths.append(REMOTE_FWU_DIR).append('/')
                        .append(new File(packagePath).toPath().relativize(f).toString().replace(File.separatorChar, '/')).append(','));
            } catch (java.io.IOException e) {
                return "";
            }
            return paths.toString();
        }

        private boolean onVersionFile(@NonNull CruxObject out, long nowMs, @NonNull String path) {
            String pkg;
            try {
                // path is the local copy of the fetched version file; any read or JSON error,
                // including a missing version, ends the run with FETCH_VERSION_RSP_DECODE_FAILED.
                JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
                latestVersion = json.getString("version");
                // Without a path, the package is named from the version, so version 2.3 gives
                // fwu_2.3.zip.
                pkg = json.optString("path", "fwu_" + latestVersion + ".zip");
            } catch (Exception e) {
                return complete(out, CruxRnnrFwuResult.FETCH_VERSION_RSP_DECODE_FAILED);
            }
            // An unknown watch version skips the comparison, so the package is fetched; an equal
            // or older latest version ends with UP_TO_DATE at 100 percent.
            if (swVersion != null && compareVersions(latestVersion, swVersion) <= 0) {
                state(out, CruxBoltUpgradeState.UP_TO_DATE, 100);
                return complete(out, CruxRnnrFwuResult.UP_TO_DATE);
            }
            out.putCruxResponseString(12 /* recommended version */, "version", latestVersion);
            state(out, CruxBoltUpgradeState.DOWNLOADING, 0);
            go(out, nowMs, FETCH_PACKAGE);
            // A path with a scheme is used as is; otherwise it is joined to the version file's
            // folder, so fwu_2.3.zip beside .../5/3/version.json becomes .../5/3/fwu_2.3.zip.
            String packageUrl = pkg.contains("://") ? pkg : versionUrl.substring(0, versionUrl.lastIndexOf('/') + 1) + pkg;
            return out.putCruxResponseString(2 /* fetch package */, "fetch_package", packageUrl) != 0
                    || complete(out, CruxRnnrFwuResult.FETCH_PACKAGE_REQ_FAILED);
        }

        /** Compares dotted (or dashed) version numbers part by part, numbers as numbers. */
        static int compareVersions(@NonNull String a, @NonNull String b) {
            // Examples: "1.10" beats "1.9" since 10 > 9; "2.0" equals "2" because missing parts
            // count as 0; in "1.2-rc3" the last part reads as 3, so it beats "1.2"; a part with no
            // digits counts as 0.
            String[] pa = a.split("[.\\-]");
            String[] pb = b.split("[.\\-]");
            for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
                String x = i < pa.length ? pa[i].replaceAll("\\D", "") : "0";
                String y = i < pb.length ? pb[i].replaceAll("\\D", "") : "0";
                long nx = x.isEmpty() ? 0 : Long.parseLong(x);
                long ny = y.isEmpty() ? 0 : Long.parseLong(y);
                if (nx != ny) return nx < ny ? -1 : 1;
            }
            return 0;
        }

        /**
         * Sets the step and restarts its timer; it always returns true so it can head a chained
         * condition.
         */
        private boolean go(@NonNull CruxObject out, long nowMs, int next) {
            step = next;
            stepStartMs = nowMs;
            return true;
        }

        /**
         * Records the state and sends it with the percentage under the progress id, with the void
         * progress entry last.
         */
        private void state(@NonNull CruxObject out, int newState, int percent) {
            upgradeState = newState;
            out.putCruxResponseInteger(14 /* progress */, "state", newState);
            out.putCruxResponseInteger(14, "percent", percent);
            out.putCruxResponseVoid(14, "progress");
        }

        private boolean complete(@NonNull CruxObject out, int result) {
            int s = step;
            step = IDLE;
            // Only fetch version, fetch package, file infos and push have a cancel; the version
            // query, install and delete steps end without one.
            switch (s) {
                case FETCH_VERSION:
                    out.putCruxResponseVoid(1, "cancel");
                    break;
                case FETCH_PACKAGE:
                    out.putCruxResponseVoid(3, "cancel");
                    break;
                case FILE_INFOS:
                    out.putCruxResponseVoid(5, "cancel");
                    break;
                case PUSH:
                    out.putCruxResponseVoid(7, "cancel");
                    break;
                default:
                    break;
            }
            // Failures reset the upgrade state to UNKNOWN and SUCCESS sets UP_TO_DATE, both
            // without a progress report; an UP_TO_DATE result keeps the state that onVersionFile
            // already sent.
            if (result != CruxRnnrFwuResult.SUCCESS && result != CruxRnnrFwuResult.UP_TO_DATE) {
                upgradeState = CruxBoltUpgradeState.UNKNOWN;
            } else if (result == CruxRnnrFwuResult.SUCCESS) {
                upgradeState = CruxBoltUpgradeState.UP_TO_DATE;
            }
            out.putCruxResponseInteger(10 /* complete */, "result", result);
            // Returns true so callers can end a guarded condition with it.
            return true;
        }
    }

    @NonNull
    static String fwuResultString(int result) {
        // Returns the name of the first public int field of CruxRnnrFwuResult whose value matches,
        // or UNKNOWN_ plus the number, e.g. UNKNOWN_42; an access error stops the search.
        for (java.lang.reflect.Field f : CruxRnnrFwuResult.class.getFields()) {
            try {
                if (f.getType() == int.class && f.getInt(null) == result) return f.getName();
            } catch (IllegalAccessException e) {
                break;
            }
        }
        return "UNKNOWN_" + result;
    }

    @NonNull
    static String logSyncResultString(int result) {
        // Same lookup over CruxLogSyncResult.
        for (java.lang.reflect.Field f : CruxLogSyncResult.class.getFields()) {
            try {
                if (f.getType() == int.class && f.getInt(null) == result) return f.getName();
            } catch (IllegalAccessException e) {
                break;
            }
        }
        return "UNKNOWN_" + result;
    }
}
