/*
 * Parses the file at a given path through a peer object and hands each decoded message to
 * overridable hooks. The constructor registers a CruxFitParserPeer in CruxPeers and keeps the
 * returned handle through initCppObj. parseSync and parseNextSync look the peer up by that handle
 * and call its parse method with this parser. putCruxResponseLong takes a message number and a
 * value and runs it through CruxFitMesgs.putCopy. It then wraps the resulting handle in a typed
 * message object and calls the matching on...Mesg hook, all of which are empty here. parseAsync
 * runs parseSync on a TimedAsyncTask and allows one such task at a time.
 */
package com.ralrevio.crux.fit;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.log.Log2;
import app.log.LogFormat;
import app.units.Angle;
import app.units.TimePeriod;
import app.util.TimedAsyncTask;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public class CruxFitParser extends CruxObject {

    @NonNull
    private static final String TAG = "CruxFitParser";

    @NonNull
    private final String mPath;

    /**
     * Both methods are called from the task that parseAsync starts: doInBackground on the worker
     * thread just before the parse, and onComplete after it with the outcome as a boolean.
     */
    public interface CruxFitParserCallback {
        void doInBackground();

        void onComplete(boolean success);
    }

    @NonNull
    public String getPath() {
        return mPath;
    }

    /**
     * The peer is registered here, so the handle is set before any parse can run; onDestroyCppObj
     * later frees that same handle through CruxPeers.
     */
    public CruxFitParser(@NonNull String path) {
        Log2.verbose(TAG, "CruxFitParser", path);
        mPath = path;
        initCppObj(create_cpp_obj(path));
    }

    @Override // CruxObject
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    /**
     * Non-null while a parseAsync run is in flight; it is the busy flag that makes a second call
     * return early, and it is cleared in onComplete.
     */
    @Nullable
    private TimedAsyncTask<Void, Void, Boolean> mTask;

    @SuppressLint("StaticFieldLeak")
    public void parseAsync(@NonNull final CruxFitParserCallback callback) {
        // A call made while a task runs is dropped after logging, and the callback passed to that
        // call is never invoked.
        if (mTask != null) {
            Log2.error(TAG, "parseAsync busy");
            return;
        }
        mTask = new TimedAsyncTask<Void, Void, Boolean>(TAG, "parseAsync") {

            @WorkerThread
            @Override
            protected Boolean onBackground(@NonNull Void[] params) {
                // The caller's background work runs first, on the same worker thread, and the
                // parse starts only after it returns.
                callback.doInBackground();
                return parseSync();
            }

            @Override
            protected void onComplete(@Nullable Boolean result, boolean isTimeout) {
                boolean success = (result != null) ? result : false;
                // mTask is cleared before the callback is invoked, so the callback can call
                // parseAsync again without being refused as busy; a null result has already been
                // turned into false above.
                mTask = null;
                callback.onComplete(success);
            }
        }.start();
    }

    @WorkerThread
    public boolean parseNextSync() {
        // The start time is taken only for the log line below, which is written at debug level on
        // success and at error level on failure.
        final long start = TimePeriod.upTimeMs();

        // Asks the peer for one step of parsing by passing false to parse, while parseSync passes
        // true for the whole file; how much one step covers is decided by the peer.
        boolean result = parse_next(mCppObj);

        Log2.debugOrError(TAG, result, "parseNextSync", LogFormat.okOrFailed(result), "took",
                TimePeriod.msSince(start) + " ms");

        return result;
    }

    @WorkerThread
    public boolean parseSync() {
        final long start = TimePeriod.upTimeMs();

        // Works the same way as parseNextSync except that the peer is told to parse everything;
        // both return false when the handle no longer maps to a peer.
        boolean result = parse_all(mCppObj);

        Log2.debugOrError(TAG, result, "parseSync", LogFormat.okOrFailed(result), "took",
                TimePeriod.msSince(start) + " ms");

        return result;
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    /**
     * CruxPeers.put returns the handle that CruxFitParserPeer.get and CruxPeers.free take later.
     */
    private long create_cpp_obj(String path) {
        return CruxPeers.put(new CruxFitParserPeer(path));
    }

    private void destroy_cpp_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

    @WorkerThread
    private boolean parse_next(long cppObj) {
        // A null peer makes this return false without parsing anything.
        CruxFitParserPeer peer = CruxFitParserPeer.get(cppObj);
        return (peer != null) && peer.parse(this, false);
    }

    @WorkerThread
    private boolean parse_all(long cppObj) {
        CruxFitParserPeer peer = CruxFitParserPeer.get(cppObj);
        return (peer != null) && peer.parse(this, true);
    }

    protected void onProgressPercent(int percent) {
    }

    /**
     * Called from notifyLocation with the record time in milliseconds and decimal degrees, for
     * each record that passes the latitude check; empty by default.
     */
    protected void onLocation(long timeMs, double latDeg, double longDeg) {
    }

    /**
     * Converts a record's binary latitude and longitude with Angle.binaryToDegrees and reports a
     * point only when both fields are present.
     */
    private void notifyLocation(@NonNull ICruxFitRecordMesg cruxFitRecordMesg) {
        Integer positionLat = cruxFitRecordMesg.getPositionLat();
        Integer positionLong = cruxFitRecordMesg.getPositionLong();
        if ((positionLat != null) && (positionLong != null)) {
            double lat = Angle.binaryToDegrees(positionLat);
            double lng = Angle.binaryToDegrees(positionLong);
            // Latitudes at or beyond ±90 are logged and dropped, so a value of exactly 90.0 or
            // -90.0 is rejected as well.
            if (lat >= 90 || lat <= -90) {
                Log2.errorValues(TAG, "CruxFitParser junk lat", lat, lng);
            } else {
                long timestampMs = cruxFitRecordMesg.getTimeMs();
                onLocation(timestampMs, lat, lng);
            }
        }
    }

    // Dispatches timer events (by event type) and gear change events
    private void notifyEventMesgs(int eventCode, @NonNull ICruxFitEventMesg cruxFitEventMesg) {
        // Only event code 0 looks at the event type: types 0, 1 and 4 go to timer start, stop and
        // stop-all, and any other type is ignored. Codes 42 and 43 both reach
        // onEventMesgGearChange, with rearGear 0 and 1 respectively, and every other code does
        // nothing here.
        switch (eventCode) {
            case 0: {
                switch (cruxFitEventMesg.getEventTypeCode()) {
                    case 0:
                        onEventMesgTimerStart(cruxFitEventMesg);
                        break;
                    case 1:
                        onEventMesgTimerStop(cruxFitEventMesg);
                        break;
                    case 4:
                        onEventMesgTimerStopAll(cruxFitEventMesg);
                        break;
                }
                break;
            }
            case 42: {
                onEventMesgGearChange(0, cruxFitEventMesg);
                break;
            }
            case 43: {
                onEventMesgGearChange(1, cruxFitEventMesg);
                break;
            }
        }
    }

    @Override
    @SuppressLint("SwitchIntDef")
    public int putCruxResponseLong(int fitMesgNum, @Nullable String name, long value) {
        // From here on, each path either hands mesgPtr to a new wrapper or frees it with
        // crux_free. A 0 handle means putCopy failed, and nothing is dispatched.
        long mesgPtr = clone_mesg(fitMesgNum, value);
        if (mesgPtr == 0) {
            Log2.error(TAG, "putCruxResponseLong clone_mesg FAILED");
            return 0;
        }
        // The result is 0 on every path, including the failed copy and an unknown message number;
        // failures show only in the log.
        switch (fitMesgNum) {
            case 0: {
                onFileIdMesg(new CruxFitFileIdMesg(mesgPtr));
                break;
            }
            case 18: {
                onSessionMesg(new CruxFitSessionMesg(mesgPtr));
                break;
            }
            case 19: {
                onLapMesg(new CruxFitLapMesg(mesgPtr));
                break;
            }
            case 20:
            case 65280: {
                // Message numbers 20 and 65280 share the record wrapper, and isActive is true only
                // for 20. The location is reported before onRecordMesg, so an onLocation override
                // sees the point before the record hook runs.
                CruxFitRecordMesg cruxFitRecordMesg = new CruxFitRecordMesg(mesgPtr, (fitMesgNum == 20));
                notifyLocation(cruxFitRecordMesg);
                onRecordMesg(cruxFitRecordMesg);
                break;
            }
            case 206:
            case 207: {
                // no handler for these messages
                crux_free(mesgPtr);
                break;
            }
            case 21: {
                CruxFitEventMesg cruxFitEventMesg = new CruxFitEventMesg(mesgPtr);
                // The generic event hook runs first, then the timer and gear dispatch, both on the
                // same wrapper object.
                onEventMesg(cruxFitEventMesg);
                notifyEventMesgs(cruxFitEventMesg.getEventCode(), cruxFitEventMesg);
                break;
            }
            case 23: {
                onDeviceInfoMesg(new CruxFitDeviceInfoMesg(mesgPtr));
                break;
            }
            case 8: {
                onHrZoneMesg(new CruxFitHrZoneMesg(mesgPtr));
                break;
            }
            case 9: {
                onPowerZoneMesg(new CruxFitPowerZoneMesg(mesgPtr));
                break;
            }
            case 81: {
                onAntTxMesg(new CruxFitAntTxMesg(mesgPtr));
                break;
            }
            case 80: {
                onAntRxMesg(new CruxFitAntRxMesg(mesgPtr));
                break;
            }
            case 101: {
                onLengthMesg(new CruxFitLengthMesg(mesgPtr));
                break;
            }
            case 142: {
                onSegmentLapMesg(new CruxFitSegmentLapMesg(mesgPtr));
                break;
            }
            case 65281: {
                onWahooIdMesg(new CruxFitWahooIdMesg(mesgPtr));
                break;
            }
            case 65286: {
                onWahooPedalMonitorMesg(new CruxFitWahooPedalMonitorMesg(mesgPtr));
                break;
            }
            case 65282: {
                onWahooSegmentLeaderboardEntryMesg(new CruxFitWahooSegmentLeaderboardEntryMesg(mesgPtr));
                break;
            }
            case 65284: {
                onWahooCustomNumMesg(new CruxFitWahooCustomNumMesg(mesgPtr));
                break;
            }
            case 31: {
                onCourseMesg(new CruxFitCourseMesg(mesgPtr));
                break;
            }
            case 32: {
                onCoursePointMesg(new CruxFitCoursePointMesg(mesgPtr));
                break;
            }
            case 26: {
                onWorkoutMesg(new CruxFitWorkoutMesg(mesgPtr));
                break;
            }
            case 12: {
                onSportMesg(new CruxFitSportMesg(mesgPtr));
                break;
            }
            case 34: {
                onActivityMesg(new CruxFitActivityMesg(mesgPtr));
                break;
            }
            case 53: {
                onSpeedZoneMesg(new CruxFitSpeedZoneMesg(mesgPtr));
                break;
            }
            default: {
                // An unknown number is logged and its handle is freed, so no handle is left
                // without an owner.
                Log2.errorValue(TAG, "putCruxResponseLong unexpected fitMesgNum", fitMesgNum);
                crux_free(mesgPtr);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Looks up the incoming value in CruxFitMesgs and passes what it finds to putCopy; the handle
     * that putCopy returns is what the wrappers receive, and 0 signals failure to
     * putCruxResponseLong.
     */
    private static long clone_mesg(long fitMesgNum, long mesgPtr) {
        return CruxFitMesgs.putCopy(CruxFitMesgs.get(mesgPtr));
    }

    /**
     * Every hook below is empty; a subclass overrides the ones it needs, and each call receives a
     * wrapper built for a single message.
     */
    protected void onActivityMesg(@NonNull ICruxFitActivityMesg cruxFitActivityMesg) {
    }

    protected void onAntRxMesg(@NonNull ICruxFitAntRxMesg cruxFitAntRxMesg) {
    }

    protected void onAntTxMesg(@NonNull ICruxFitAntTxMesg cruxFitAntTxMesg) {
    }

    protected void onCourseMesg(@NonNull ICruxFitCourseMesg cruxFitCourseMesg) {
    }

    protected void onCoursePointMesg(@NonNull ICruxFitCoursePointMesg cruxFitCoursePointMesg) {
    }

    protected void onDeviceInfoMesg(@NonNull ICruxFitDeviceInfoMesg cruxFitDeviceInfoMesg) {
    }

    protected void onEventMesg(@NonNull ICruxFitEventMesg cruxFitEventMesg) {
    }

    /**
     * rearGear is 0 for event code 42 and 1 for event code 43, as set in notifyEventMesgs.
     */
    protected void onEventMesgGearChange(int rearGear, @NonNull ICruxFitEventMesg cruxFitEventMesg) {
    }

    protected void onEventMesgTimerStart(@NonNull ICruxFitEventMesg cruxFitEventMesg) {
    }

    protected void onEventMesgTimerStop(@NonNull ICruxFitEventMesg cruxFitEventMesg) {
    }

    protected void onEventMesgTimerStopAll(@NonNull ICruxFitEventMesg cruxFitEventMesg) {
    }

    protected void onFileIdMesg(@NonNull ICruxFitFileIdMesg cruxFitFileIdMesg) {
    }

    protected void onHrZoneMesg(@NonNull ICruxFitHrZoneMesg cruxFitHrZoneMesg) {
    }

    protected void onLapMesg(@NonNull ICruxFitLapMesg cruxFitLapMesg) {
    }

    protected void onLengthMesg(@NonNull ICruxFitLengthMesg cruxFitLengthMesg) {
    }

    protected void onPowerZoneMesg(@NonNull ICruxFitPowerZoneMesg cruxFitPowerZoneMesg) {
    }

    protected void onRecordMesg(@NonNull ICruxFitRecordMesg cruxFitRecordMesg) {
    }

    protected void onSegmentLapMesg(@NonNull ICruxFitSegmentLapMesg cruxFitSegmentLapMesg) {
    }

    protected void onSessionMesg(@NonNull ICruxFitSessionMesg cruxFitSessionMesg) {
    }

    protected void onSportMesg(@NonNull ICruxFitSportMesg cruxFitSportMesg) {
    }

    protected void onWahooCustomNumMesg(@NonNull ICruxFitWahooCustomNumMesg cruxFitWahooCustomNumMesg) {
    }

    protected void onWahooIdMesg(@NonNull ICruxFitWahooIdMesg cruxFitWahooIdMesg) {
    }

    protected void onWahooPedalMonitorMesg(@NonNull ICruxFitWahooPedalMonitorMesg cruxFitWahooPedalMonitorMesg) {
    }

    protected void onWahooSegmentLeaderboardEntryMesg(@NonNull ICruxFitWahooSegmentLeaderboardEntryMesg cruxFitWahooSegmentLeaderboardEntryMesg) {
    }

    protected void onWorkoutMesg(@NonNull ICruxFitWorkoutMesg cruxFitWorkoutMesg) {
    }

    protected void onSpeedZoneMesg(ICruxFitSpeedZoneMesg cruxFitSpeedZoneMesg) {
    }

}
