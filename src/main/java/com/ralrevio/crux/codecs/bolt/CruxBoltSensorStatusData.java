package com.ralrevio.crux.codecs.bolt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.codecs.CruxBytes;

import java.util.ArrayList;
import java.util.List;

/**
 * The core's status of a sensor as the device reports it (CruxBoltSensorStatus): the sensor id
 * path, product type, connection state, pairing, signal, versions, serial number, its ANT and BLE
 * connections, battery, firmware upgrade state and an optional wired network status.
 * <p>
 * Binary form: format byte; id count u8 and ids u32; product type u16; connection state u8; flags
 * u8 (paired, available, charging, has network status); rssi u8; battery u8; upgrade state u8;
 * last upgrade result u8; hardware, firmware and serial strings; ANT connections (u8 count; type
 * u8, device number u32, network type u8); BLE connections (u8 count; 6 address bytes, name);
 * network status when flagged.
 */
public final class CruxBoltSensorStatusData {

    /** The peer that the handle names; a handle of another kind or a freed one is refused. */
    @NonNull
    public static CruxBoltSensorStatusData of(long handle) {
        CruxBoltSensorStatusData peer = com.ralrevio.crux.CruxPeers.get(handle, CruxBoltSensorStatusData.class);
        if (peer == null) throw new IllegalStateException("no CruxBoltSensorStatusData for handle " + handle);
        return peer;
    }

    static final int FORMAT = 1;

    public static final class Ant {
        public int sensorType;
        public int deviceNumber;
        public int networkType;

        Ant(int sensorType, int deviceNumber, int networkType) {
            this.sensorType = sensorType;
            this.deviceNumber = deviceNumber;
            this.networkType = networkType;
        }
    }

    public static final class Btle {
        @NonNull public final byte[] address;
        @NonNull public final String name;

        Btle(@NonNull byte[] address, @NonNull String name) {
            this.address = address;
            this.name = name;
        }
    }

    @NonNull public final List<Integer> sensorIds = new ArrayList<>();
    public int productType;
    public int connectionState;
    public boolean paired;
    public boolean available;
    public int rssi;
    @NonNull public String hardwareVersion = "";
    @NonNull public String firmwareVersion = "";
    @NonNull public String serialNumber = "";
    @NonNull public final List<Ant> ant = new ArrayList<>();
    @NonNull public final List<Btle> btle = new ArrayList<>();
    public int batteryPercent = 255;
    public boolean batteryCharging;
    public int fwuState;
    public int fwuLastResult;
    @Nullable public CruxBoltWftnpStatusData wftnp;

    public boolean addAnt(int sensorType, int deviceNumber, int networkType) {
        for (Ant a : ant) {
            if (a.sensorType == sensorType && a.deviceNumber == deviceNumber) return false;
        }
        ant.add(new Ant(sensorType, deviceNumber, networkType));
        return true;
    }

    /** A 6 byte address; any other length is refused. */
    public boolean addBtle(@Nullable byte[] address, @Nullable String name) {
        if (address == null || address.length != 6) return false;
        btle.add(new Btle(address.clone(), name != null ? name : ""));
        return true;
    }

    @Nullable
    public Ant antAt(int index) {
        return (index >= 0 && index < ant.size()) ? ant.get(index) : null;
    }

    @Nullable
    public Btle btleAt(int index) {
        return (index >= 0 && index < btle.size()) ? btle.get(index) : null;
    }

    @NonNull
    public byte[] encode() {
        CruxBytes.Writer w = new CruxBytes.Writer().u8(FORMAT).u8(sensorIds.size());
        for (int id : sensorIds) w.u32(id);
        w.u16(productType).u8(connectionState)
                .u8((paired ? 1 : 0) | (available ? 2 : 0) | (batteryCharging ? 4 : 0) | (wftnp != null ? 8 : 0))
                .u8(rssi).u8(batteryPercent).u8(fwuState).u8(fwuLastResult)
                .str(hardwareVersion).str(firmwareVersion).str(serialNumber);
        w.u8(ant.size());
        for (Ant a : ant) w.u8(a.sensorType).u32(a.deviceNumber).u8(a.networkType);
        w.u8(btle.size());
        for (Btle b : btle) w.raw(b.address).str(b.name);
        if (wftnp != null) wftnp.encode(w);
        return w.toByteArray();
    }

    /** Replaces this status with the decoded one; false, unchanged, on bad bytes. */
    public boolean decode(@NonNull byte[] data, int length) {
        try {
            CruxBytes.Reader r = new CruxBytes.Reader(data, length);
            r.expect(FORMAT);
            CruxBoltSensorStatusData d = new CruxBoltSensorStatusData();
            for (int n = r.u8(); n > 0; n--) d.sensorIds.add(r.s32());
            d.productType = r.u16();
            d.connectionState = r.u8();
            int flags = r.u8();
            d.paired = (flags & 1) != 0;
            d.available = (flags & 2) != 0;
            d.batteryCharging = (flags & 4) != 0;
            d.rssi = r.u8();
            d.batteryPercent = r.u8();
            d.fwuState = r.u8();
            d.fwuLastResult = r.u8();
            d.hardwareVersion = r.str();
            d.firmwareVersion = r.str();
            d.serialNumber = r.str();
            for (int n = r.u8(); n > 0; n--) d.ant.add(new Ant(r.u8(), r.s32(), r.u8()));
            for (int n = r.u8(); n > 0; n--) d.btle.add(new Btle(r.raw(6), r.str()));
            if ((flags & 8) != 0) d.wftnp = CruxBoltWftnpStatusData.decode(r);
            r.end();
            copyFrom(d);
            return true;
        } catch (CruxBytes.DecodeException e) {
            return false;
        }
    }

    private void copyFrom(@NonNull CruxBoltSensorStatusData d) {
        sensorIds.clear();
        sensorIds.addAll(d.sensorIds);
        productType = d.productType;
        connectionState = d.connectionState;
        paired = d.paired;
        available = d.available;
        rssi = d.rssi;
        hardwareVersion = d.hardwareVersion;
        firmwareVersion = d.firmwareVersion;
        serialNumber = d.serialNumber;
        ant.clear();
        ant.addAll(d.ant);
        btle.clear();
        btle.addAll(d.btle);
        batteryPercent = d.batteryPercent;
        batteryCharging = d.batteryCharging;
        fwuState = d.fwuState;
        fwuLastResult = d.fwuLastResult;
        wftnp = d.wftnp;
    }
}
