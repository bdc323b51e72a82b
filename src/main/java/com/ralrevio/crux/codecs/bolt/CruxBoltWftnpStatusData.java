package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;

/**
 * The core's wired network status of a device (CruxBoltWftnpStatus): link and address flags, MAC
 * and IPv4 address bytes and host name. Encoded inside a sensor status as one flags byte, 6 MAC
 * bytes, 4 address bytes and the host name.
 */
public final class CruxBoltWftnpStatusData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltWftnpStatusData of(long handle) {
        CruxBoltWftnpStatusData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltWftnpStatusData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltWftnpStatusData for handle " + handle);
        return peer;
    }

    public boolean ethernetEnabled;
    public boolean ethernetLinkUp;
    public boolean dhcp;
    public boolean apipa;
    public boolean tcpConnected;
    @NonNull public final byte[] mac = new byte[6];
    @NonNull public final byte[] ipv4 = new byte[4];
    @Nullable public String hostname;

    @NonNull
    public CruxBoltWftnpStatusData copy() {
        CruxBoltWftnpStatusData c = new CruxBoltWftnpStatusData();
        c.ethernetEnabled = ethernetEnabled;
        c.ethernetLinkUp = ethernetLinkUp;
        c.dhcp = dhcp;
        c.apipa = apipa;
        c.tcpConnected = tcpConnected;
        System.arraycopy(mac, 0, c.mac, 0, mac.length);
        System.arraycopy(ipv4, 0, c.ipv4, 0, ipv4.length);
        c.hostname = hostname;
        return c;
    }

    void encode(@NonNull CruxBytes.Writer w) {
        w.u8((ethernetEnabled ? 1 : 0) | (ethernetLinkUp ? 2 : 0) | (dhcp ? 4 : 0) | (apipa ? 8 : 0)
                | (tcpConnected ? 16 : 0) | (hostname != null ? 32 : 0));
        w.raw(mac).raw(ipv4).str(hostname);
    }

    @NonNull
    static CruxBoltWftnpStatusData decode(@NonNull CruxBytes.Reader r) {
        CruxBoltWftnpStatusData d = new CruxBoltWftnpStatusData();
        int flags = r.u8();
        d.ethernetEnabled = (flags & 1) != 0;
        d.ethernetLinkUp = (flags & 2) != 0;
        d.dhcp = (flags & 4) != 0;
        d.apipa = (flags & 8) != 0;
        d.tcpConnected = (flags & 16) != 0;
        System.arraycopy(r.raw(6), 0, d.mac, 0, 6);
        System.arraycopy(r.raw(4), 0, d.ipv4, 0, 4);
        String host = r.str();
        d.hostname = (flags & 32) != 0 ? host : null;
        return d;
    }
}
