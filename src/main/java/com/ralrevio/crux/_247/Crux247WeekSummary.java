/*
 * Builds a week summary peer from a week code and start day, feeds it day summaries by their peer
 * ids, and serializes it. Encoding takes a round trip through CruxObject's response store: the
 * private encode pushes each byte as an unsigned Integer under request 0 with a null key, and the
 * public encode takes that response and converts the array back to bytes.
 */
package com.ralrevio.crux._247;

import androidx.annotation.NonNull;

import app.log.Log2;
import app.log.LogFormat;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public class Crux247WeekSummary extends CruxObject {

    @NonNull
    private static final String TAG = "Crux247WeekSummary";

    public Crux247WeekSummary(int weekCode, int startDay) {
        initCppObj(create_cpp_obj(weekCode, startDay));
    }

    //***********************************************************************************************
    // Crux APIs using cpp methods
    //***********************************************************************************************

    private long create_cpp_obj(int weekCode, int startDay) {
        return CruxPeers.put(new Crux247WeekSummaryPeer(weekCode, startDay));
    }

    private void destroy_cpp_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

    /**
     * False when either id has no peer or the week peer rejects the day.
     */
    private boolean add_day_summary(long cppObj, long summary_obj) {
        Crux247WeekSummaryPeer week = Crux247WeekSummaryPeer.get(cppObj);
        Crux247DaySummaryPeer day = Crux247DaySummaryPeer.get(summary_obj);
        return (week != null) && (day != null) && week.add(day);
    }

    private void encode(long cppObj) {
        Crux247WeekSummaryPeer week = Crux247WeekSummaryPeer.get(cppObj);
        if (week != null) {
            // The bytes go back the way encode() reads them: one at a time under request id 0.
            for (byte b : week.encode()) {
                // b & 0xFF turns a negative byte such as -56 into 200; asByteArray's byte cast
                // turns 200 back into -56.
                addCruxResponseInteger(0, null, b & 0xFF);
            }
        }
    }

    public boolean addDaySummary(@NonNull Crux247DaySummary summary) {
        boolean rval = add_day_summary(mCppObj, summary.getCObj());
        Log2.v(TAG, rval, "addDaySummary", LogFormat.okOrFailed(rval), summary);
        return rval;
    }

    @NonNull
    public byte[] encode() {
        if (!checkLoadCrux()) {
            Log2.e(TAG, "encode CRUX_NOT_OK");
            return new byte[0];
        }

        // getCruxResponse below removes response 0, so each call starts from an empty array rather
        // than appending to the last one.
        encode(mCppObj);

        CruxResponse cruxResponse = getCruxResponse(0);
        // Also reached when the peer is missing or encodes to zero bytes, since then nothing was
        // added.
        if (cruxResponse == null) {
            Log2.e(TAG, "encode no CruxResponse");
            return new byte[0];
        }

        CruxResponseArray cruxResponseArray = cruxResponse.getArray("");
        if (cruxResponseArray == null) {
            Log2.e(TAG, "encode no CruxResponseArray");
            return new byte[0];
        }

        return cruxResponseArray.asByteArray();
    }

    //***********************************************************************************************
    // end Crux APIs
    //***********************************************************************************************

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

}
