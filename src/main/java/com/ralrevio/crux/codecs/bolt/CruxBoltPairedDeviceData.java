package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;

import com.ralrevio.crux.codecs.CruxBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's record of a device paired with another (CruxBoltPairedElemnt): its CruxBoltType, its
 * sensor id and the BLE advertising name it goes by, which is the type's base name and the sensor
 * id in hex. A list of them (CruxBoltPairedElemntCfg) is encoded as a format byte, a count and the
 * records.
 */
public final class CruxBoltPairedDeviceData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltPairedDeviceData of(long handle) {
        CruxBoltPairedDeviceData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltPairedDeviceData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltPairedDeviceData for handle " + handle);
        return peer;
    }

    @NonNull
    public static List2 list(long handle) {
        List2 peer = com.ralrevio.crux.CruxPeers.get(handle, List2.class);
        if (peer == null) throw new IllegalStateException("no paired device list for handle " + handle);
        return peer;
    }

    static final int FORMAT = 1;

    public int boltType;
    public int sensorId;
    @NonNull public String advertisingName;

    public CruxBoltPairedDeviceData(int boltType, int sensorId, @NonNull String advertisingName) {
        this.boltType = boltType;
        this.sensorId = sensorId;
        this.advertisingName = advertisingName;
    }

    @NonNull
    public static CruxBoltPairedDeviceData create(int boltType, int sensorId) {
        String base = com.ralrevio.crux.product_specific.bolt.CruxBoltType.getBtleBaseName(boltType);
        return new CruxBoltPairedDeviceData(boltType, sensorId,
                base + " " + String.format((sensorId & 0xFFFFFFFFL) > 0xFFFF ? "%06X" : "%04X", sensorId));
    }

    @NonNull
    public CruxBoltPairedDeviceData copy() {
        return new CruxBoltPairedDeviceData(boltType, sensorId, advertisingName);
    }

    void encode(@NonNull CruxBytes.Writer w) {
        w.u8(boltType).u32(sensorId).str(advertisingName);
    }

    @NonNull
    static CruxBoltPairedDeviceData decode(@NonNull CruxBytes.Reader r) {
        return new CruxBoltPairedDeviceData(r.u8(), r.s32(), r.str());
    }

    @NonNull
    public byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT);
        encode(w);
        return w.toByteArray();
    }

    public boolean decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            CruxBoltPairedDeviceData d = decode(r);
            r.end();
            boltType = d.boltType;
            sensorId = d.sensorId;
            advertisingName = d.advertisingName;
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }

    /** A list of paired devices. */
    public static final class List2 {

        @NonNull
        public final List<CruxBoltPairedDeviceData> items = new ArrayList<>();

        @NonNull
        public byte[] encode() {
            CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).u8(items.size());
            for (CruxBoltPairedDeviceData d : items) d.encode(w);
            return w.toByteArray();
        }

        public boolean decode(@NonNull byte[] data, int length) {
            try {
                CruxBytes.Reader r = new CruxBytes.Reader(data, length);
                r.expect(FORMAT);
                List<CruxBoltPairedDeviceData> list = new ArrayList<>();
                for (int n = r.u8(); n > 0; n--) list.add(CruxBoltPairedDeviceData.decode(r));
                r.end();
                items.clear();
                items.addAll(list);
                return true;
            } catch (CruxBytes.DecodeException e) {
                return false;
            }
        }
    }
}
