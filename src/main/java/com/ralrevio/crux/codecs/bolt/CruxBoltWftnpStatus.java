/*
 * Wraps a network status record in a CruxBoltWftnpStatusData object registered with CruxPeers,
 * reached through the handle in mCppObj just as CruxBoltSensorStatus reaches its own record. One
 * constructor builds a fresh record from flags and text addresses and stores the MAC and IPv4
 * addresses byte by byte. The other takes over a handle that CruxBoltSensorStatus.getWftnpStatus
 * has already registered. Getters turn the stored bytes back into text, and getWftnpState folds
 * the five flags into one WftnpState code.
 */
package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteUtils;
import app.codec.ByteWriter;
import app.log.Log2;

import com.ralrevio.crux.CruxObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CruxBoltWftnpStatus extends CruxObject {

    @NonNull
    private static final String TAG = "CruxBoltWftnpStatus";

    public CruxBoltWftnpStatus(boolean ethernetEnabled,
                               boolean ethernetLinkUp,
                               boolean ipAddressAssignedDHCP,
                               boolean ipAddressAssignedAPIPA,
                               boolean connectedTCP,
                               @Nullable String macAddress,
                               @Nullable String ipv4Address,
                               @Nullable String hostname) {
        // The handle must be stored before the set_ calls, which all resolve the record through
        // mCppObj.
        initCppObj(create_cpp_obj());

        set_ethernet_enabled(mCppObj, ethernetEnabled);
        set_ethernet_link_up(mCppObj, ethernetLinkUp);
        set_ip_address_assigned_dhcp(mCppObj, ipAddressAssignedDHCP);
        set_ip_address_assigned_apipa(mCppObj, ipAddressAssignedAPIPA);
        set_tcp_connected(mCppObj, connectedTCP);

        if (macAddress != null) {
            // Bytes are written one index at a time, and set_mac_address drops any index beyond
            // the record's array length.
            byte[] macAddressByteArray = ByteWriter.parseMacAddress(macAddress);
            for (int i = 0; i < macAddressByteArray.length; i++) {
                set_mac_address(mCppObj, i, macAddressByteArray[i]);
            }
        }

        if (ipv4Address != null) {
            // Each dot-separated part is parsed as a decimal number, and Integer.parseInt throws
            // NumberFormatException on a part that is not a number. set_ipv4_address drops any
            // part past the record's array length.
            String[] ipv4AddressByteArray = ipv4Address.split("\\.");
            for (int i = 0; i < ipv4AddressByteArray.length; i++) {
                // octets run 0..255, stored as (signed) bytes
                set_ipv4_address(mCppObj, i, (byte) Integer.parseInt(ipv4AddressByteArray[i]));
            }
        }

        // A null hostname is stored as null, and getHostname turns it into "".
        set_hostname(mCppObj, hostname);
    }

    /**
     * Adopts an existing handle instead of creating a record. The handle comes from
     * clone_wftnp_status in CruxBoltSensorStatus. If checkLoadCrux fails, the constructor logs and
     * returns before initCppObj runs.
     */
    public CruxBoltWftnpStatus(long wftnpStatusPtr) {
        if (!checkLoadCrux()) {
            Log2.error(TAG, "CruxBoltWftnpStatus CRUX_NOT_OK");
            return;
        }
        long cppPtr = create_cpp_obj_from_c_obj(wftnpStatusPtr);
        initCppObj(cppPtr);
    }

    private byte[] get_ipv4_address(long cppObj) {
        // Always returns four bytes, with 0 for any index the record's array lacks.
        byte[] result = new byte[4];
        for (int i = 0; i < result.length; i++) {
            result[i] = get_ipv4_address(cppObj, i);
        }
        return result;
    }

    private byte[] get_mac_address(long cppObj) {
        // Always returns six bytes, with 0 for any index the record's array lacks.
        byte[] result = new byte[6];
        for (int i = 0; i < result.length; i++) {
            result[i] = get_mac_address(cppObj, i);
        }
        return result;
    }

    protected long getCObj() {
        // Returns the same value as mCppObj, because get_c_obj passes the handle through
        // unchanged.
        return get_c_obj(mCppObj);
    }

    @NonNull
    public String getHostname() {
        String result = get_hostname(mCppObj);
        if (result == null) {
            return "";
        }
        return result;
    }

    @NonNull
    public String getIPv4Address() {
        byte[] result = get_ipv4_address(mCppObj);

        StringBuilder ipAddressBuilder = new StringBuilder();
        for (byte b : result) {
            if (ipAddressBuilder.length() > 0) {
                ipAddressBuilder.append('.');
            }
            ipAddressBuilder.append(ByteUtils.unsignedByte(b));
        }

        return ipAddressBuilder.toString();
    }

    @NonNull
    public String getMacAddress() {
        byte[] byteArray = get_mac_address(mCppObj);
        return ByteUtils.toHexString(byteArray);
    }

    /**
     * Flags are checked in a fixed order: disabled ethernet gives UNKNOWN first, a down link gives
     * NO_NETWORK_ACCESS, and DHCP is checked before APIPA. With ethernet on, the link up, no DHCP,
     * APIPA set and no TCP connection, the result is CONNECTED_NO_NETWORK. The same flags with TCP
     * connected give PAIRED_TO_APP.
     */
    @CruxBoltWftnpStatus.WftnpState.WftnpStateEnum
    public int getWftnpState() {
        // if eth is enabled or disabled
        if (isEthernetEnabled()) {
            // if link is up or down
            if (isEthernetLinkUp()) {
                // if IPv4 is assigned or not
                if (isIpAddressAssignedDHCP()) {
                    if (isConnectedTCP()) {
                        return WftnpState.PAIRED_TO_APP;
                    } else {
                        return WftnpState.DISCOVERABLE;
                    }
                } else if (isIpAddressAssignedAPIPA()) {
                    if (isConnectedTCP()) {
                        return WftnpState.PAIRED_TO_APP;
                    } else {
                        return WftnpState.CONNECTED_NO_NETWORK;
                    }
                } else {
                    // Reached when the link is up but neither address flag is set.
                    return WftnpState.CONNECTING_TO_NETWORK;
                }
            } else {
                return WftnpState.NO_NETWORK_ACCESS;
            }
        } else {
            return WftnpState.UNKNOWN;
        }
    }

    public boolean isConnectedTCP() {
        return is_tcp_connected(mCppObj);
    }

    public boolean isEthernetEnabled() {
        return is_ethernet_enabled(mCppObj);
    }

    public boolean isEthernetLinkUp() {
        return is_ethernet_link_up(mCppObj);
    }

    public boolean isIpAddressAssignedAPIPA() {
        return is_ip_address_assigned_apipa(mCppObj);
    }

    public boolean isIpAddressAssignedDHCP() {
        return is_ip_address_assigned_dhcp(mCppObj);
    }

    @Override
    protected void onDestroyCppObj(long cppObj) {
        destroy_cpp_obj(cppObj);
    }

    @NonNull
    @Override
    protected String TAG() {
        return TAG;
    }

    private long create_cpp_obj() {
        return com.ralrevio.crux.CruxPeers.put(new CruxBoltWftnpStatusData());
    }

    private long create_cpp_obj_from_c_obj(long cObj) {
        // The handle is a fresh copy from CruxBoltSensorStatus; this wrapper takes it over.
        return cObj;
    }

    private void destroy_cpp_obj(long cppObj) {
        com.ralrevio.crux.CruxPeers.free(cppObj);
    }

    private long get_c_obj(long cppObj) {
        return cppObj;
    }

    private String get_hostname(long cppObj) {
        return CruxBoltWftnpStatusData.of(cppObj).hostname;
    }

    private byte get_ipv4_address(long cppObj, int index) {
        byte[] ip = CruxBoltWftnpStatusData.of(cppObj).ipv4;
        // Out-of-range reads return 0 rather than throwing, and set_ipv4_address likewise ignores
        // out-of-range writes.
        return (index >= 0 && index < ip.length) ? ip[index] : 0;
    }

    private byte get_mac_address(long cppObj, int index) {
        byte[] mac = CruxBoltWftnpStatusData.of(cppObj).mac;
        return (index >= 0 && index < mac.length) ? mac[index] : 0;
    }

    private boolean is_ethernet_enabled(long cppObj) {
        return CruxBoltWftnpStatusData.of(cppObj).ethernetEnabled;
    }

    private boolean is_ethernet_link_up(long cppObj) {
        return CruxBoltWftnpStatusData.of(cppObj).ethernetLinkUp;
    }

    private boolean is_ip_address_assigned_apipa(long cppObj) {
        return CruxBoltWftnpStatusData.of(cppObj).apipa;
    }

    private boolean is_ip_address_assigned_dhcp(long cppObj) {
        return CruxBoltWftnpStatusData.of(cppObj).dhcp;
    }

    private boolean is_tcp_connected(long cppObj) {
        return CruxBoltWftnpStatusData.of(cppObj).tcpConnected;
    }

    private void set_ethernet_enabled(long cppObj, boolean enabled) {
        CruxBoltWftnpStatusData.of(cppObj).ethernetEnabled = enabled;
    }

    private void set_ethernet_link_up(long cppObj, boolean linkUp) {
        CruxBoltWftnpStatusData.of(cppObj).ethernetLinkUp = linkUp;
    }

    private void set_hostname(long cppObj, @Nullable String hostname) {
        CruxBoltWftnpStatusData.of(cppObj).hostname = hostname;
    }

    private void set_ip_address_assigned_apipa(long cppObj, boolean assigned) {
        CruxBoltWftnpStatusData.of(cppObj).apipa = assigned;
    }

    private void set_ip_address_assigned_dhcp(long cppObj, boolean assigned) {
        CruxBoltWftnpStatusData.of(cppObj).dhcp = assigned;
    }

    private void set_ipv4_address(long cppObj, int index, byte byteAsInt) {
        byte[] ip = CruxBoltWftnpStatusData.of(cppObj).ipv4;
        if (index >= 0 && index < ip.length) ip[index] = byteAsInt;
    }

    private void set_mac_address(long cppObj, int index, byte ipAsByte) {
        byte[] mac = CruxBoltWftnpStatusData.of(cppObj).mac;
        if (index >= 0 && index < mac.length) mac[index] = ipAsByte;
    }

    private void set_tcp_connected(long cppObj, boolean connected) {
        CruxBoltWftnpStatusData.of(cppObj).tcpConnected = connected;
    }

    /**
     * Plain int codes that getWftnpState returns, with an IntDef for lint checks. They are
     * separate from the CruxBoltUpgradeState values, which reuse some of the same numbers.
     */
    public static class WftnpState {
        public final static int CONNECTING_TO_NETWORK = 0;
        public final static int DISCOVERABLE = 1;
        public final static int CONNECTED_NO_NETWORK = 2;
        public final static int PAIRED_TO_APP = 3;
        public final static int NO_NETWORK_ACCESS = 4;
        public final static int UNKNOWN = 5;

        @IntDef(value = {CONNECTING_TO_NETWORK, DISCOVERABLE, CONNECTED_NO_NETWORK, PAIRED_TO_APP, NO_NETWORK_ACCESS, UNKNOWN})
        @Retention(RetentionPolicy.SOURCE)
        public @interface WftnpStateEnum {
        }
    }
}
