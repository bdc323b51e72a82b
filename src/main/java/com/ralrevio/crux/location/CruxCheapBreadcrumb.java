/*
 * Holds a trail of timestamped latitude/longitude points in a CruxCheapBreadcrumbPeer registered
 * with CruxPeers. The constructor registers a new peer and stores the long handle that CruxPeers
 * returns through initCppObj. Each public getter and add call passes mCppObj to a private bridge
 * method, which looks up the peer and forwards the call. If the lookup yields null, add does
 * nothing and every getter returns 0. onDestroyCppObj frees the handle in CruxPeers, which ends
 * the peer's registration.
 */
package com.ralrevio.crux.location;

import androidx.annotation.NonNull;

import com.ralrevio.crux.CruxObject;
import com.ralrevio.crux.CruxPeers;

public class CruxCheapBreadcrumb extends CruxObject {

    @NonNull
    private static final String TAG = "CruxCheapBreadcrumb";

    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************

    public CruxCheapBreadcrumb() {
        // The handle must be stored before any other call, because every bridge method reads
        // mCppObj to find the peer.
        initCppObj(create_cpp_obj());
    }

    //*********************************************************************************************
    // CruxObject Overrides
    //*********************************************************************************************

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    public String toString() {
        final int size = size();
        final int total = getTotalAdds();
        // The percentage uses integer division and truncates, so 25 stored points out of 100 adds
        // prints 25% and 2 of 3 prints 66%. The zero check keeps an instance with no adds from
        // dividing by zero and prints 0% instead.
        return "CruxCheapBreadcrumb [size=" + size + " total=" + total + " " + (total == 0 ? 0 : size * 100 / total) + "%]";
    }

    //*********************************************************************************************
    // Getters
    //*********************************************************************************************

    public int size() {
        return size(mCppObj);
    }

    /**
     * toString reports size() as a share of this count, so the peer may hold fewer points than the
     * number of add calls it has seen.
     */
    public int getTotalAdds() {
        return get_total_adds(mCppObj);
    }

    /**
     * The index goes to the peer unchecked, so valid ranges are decided by the peer; a missing
     * peer gives 0 for any index.
     */
    public double getLat(int i) {
        return get_lat(mCppObj, i);
    }

    public double getLon(int i) {
        return get_lon(mCppObj, i);
    }

    //*********************************************************************************************
    // Setters
    //*********************************************************************************************

    public void add(long sec, double lat, double lon) {
        add(mCppObj, sec, lat, lon);
    }

    //*********************************************************************************************
    // Native Methods
    //*********************************************************************************************

    private long create_cpp_obj() {
        return CruxPeers.put(new CruxCheapBreadcrumbPeer());
    }

    private void destroy_cpp_obj(long cppObj) {
        CruxPeers.free(cppObj);
    }

    private void add(long cppObj, long sec, double lat, double lon) {
        // The lookup can fail, for example after the handle has been freed, so the add is dropped
        // and no error is raised.
        CruxCheapBreadcrumbPeer crumbs = CruxCheapBreadcrumbPeer.get(cppObj);
        if (crumbs != null) {
            crumbs.add(sec, lat, lon);
        }
    }

    private int size(long cppObj) {
        CruxCheapBreadcrumbPeer crumbs = CruxCheapBreadcrumbPeer.get(cppObj);
        return (crumbs != null) ? crumbs.size() : 0;
    }

    private int get_total_adds(long cppObj) {
        CruxCheapBreadcrumbPeer crumbs = CruxCheapBreadcrumbPeer.get(cppObj);
        return (crumbs != null) ? crumbs.getTotalAdds() : 0;
    }

    private double get_lat(long cppObj, int i) {
        CruxCheapBreadcrumbPeer crumbs = CruxCheapBreadcrumbPeer.get(cppObj);
        return (crumbs != null) ? crumbs.getLat(i) : 0;
    }

    private double get_lon(long cppObj, int i) {
        CruxCheapBreadcrumbPeer crumbs = CruxCheapBreadcrumbPeer.get(cppObj);
        return (crumbs != null) ? crumbs.getLon(i) : 0;
    }

}
