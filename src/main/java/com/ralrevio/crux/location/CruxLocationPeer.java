package com.ralrevio.crux.location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.CruxPeers;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The core's location: a position in degrees and the optional time (epoch seconds), horizontal
 * accuracy, altitude and vertical accuracy. Its encoded form is little endian: a flags byte (1
 * time, 2 horizontal accuracy, 4 altitude, 8 vertical accuracy), latitude and longitude as
 * doubles, then the fields the flags name, in that order (time as a long, the rest as floats).
 */
public final class CruxLocationPeer {

    private static final int HAS_TIME = 1;
    private static final int HAS_HOR_ACC = 2;
    private static final int HAS_ALTITUDE = 4;
    private static final int HAS_VERT_ACC = 8;

    public double latDeg;
    public double lonDeg;
    @Nullable
    public Long absTimeSec;
    @Nullable
    public Float horAccM;
    @Nullable
    public Float altitudeM;
    @Nullable
    public Float vertAccM;

    public CruxLocationPeer(double latDeg, double lonDeg) {
        this.latDeg = latDeg;
        this.lonDeg = lonDeg;
    }

    @Nullable
    public static CruxLocationPeer get(long handle) {
        return CruxPeers.get(handle, CruxLocationPeer.class);
    }

    @NonNull
    public byte[] encode() {
        int flags = (absTimeSec != null ? HAS_TIME : 0) | (horAccM != null ? HAS_HOR_ACC : 0)
                | (altitudeM != null ? HAS_ALTITUDE : 0) | (vertAccM != null ? HAS_VERT_ACC : 0);
        int size = 17 + (absTimeSec != null ? 8 : 0) + (horAccM != null ? 4 : 0) + (altitudeM != null ? 4 : 0)
                + (vertAccM != null ? 4 : 0);
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) flags).putDouble(latDeg).putDouble(lonDeg);
        if (absTimeSec != null) {
            b.putLong(absTimeSec);
        }
        if (horAccM != null) {
            b.putFloat(horAccM);
        }
        if (altitudeM != null) {
            b.putFloat(altitudeM);
        }
        if (vertAccM != null) {
            b.putFloat(vertAccM);
        }
        return b.array();
    }

    /** Reads an encoded location; false, and nothing changed, when the bytes are not one. */
    public boolean decode(@NonNull byte[] data, int size) {
        if (size < 17 || size > data.length) {
            return false;
        }
        try {
            ByteBuffer b = ByteBuffer.wrap(data, 0, size).order(ByteOrder.LITTLE_ENDIAN);
            int flags = b.get() & 0xFF;
            double lat = b.getDouble();
            double lon = b.getDouble();
            Long time = ((flags & HAS_TIME) != 0) ? b.getLong() : null;
            Float horAcc = ((flags & HAS_HOR_ACC) != 0) ? b.getFloat() : null;
            Float altitude = ((flags & HAS_ALTITUDE) != 0) ? b.getFloat() : null;
            Float vertAcc = ((flags & HAS_VERT_ACC) != 0) ? b.getFloat() : null;
            if (b.hasRemaining() || (flags & ~0xF) != 0) {
                return false;
            }
            latDeg = lat;
            lonDeg = lon;
            absTimeSec = time;
            horAccM = horAcc;
            altitudeM = altitude;
            vertAccM = vertAcc;
            return true;
        } catch (BufferUnderflowException e) {
            return false;
        }
    }
}
