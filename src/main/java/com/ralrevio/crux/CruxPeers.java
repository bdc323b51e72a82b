package com.ralrevio.crux;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The core's handles (mCppObj, cObj and the like): each is a long that names one Java peer object
 * of the core, kept in this table until it is freed. 0 names nothing.
 */
public final class CruxPeers {

    @NonNull
    private static final AtomicLong sNextHandle = new AtomicLong(0);

    @NonNull
    private static final ConcurrentHashMap<Long, Object> sPeers = new ConcurrentHashMap<>();

    private CruxPeers() {}

    /** Keeps the peer and returns its new handle. */
    public static long put(@NonNull Object peer) {
        long handle = sNextHandle.incrementAndGet();
        sPeers.put(handle, peer);
        return handle;
    }

    /** The peer that the handle names, or null when it names none (or one of another class). */
    @Nullable
    public static <T> T get(long handle, @NonNull Class<T> cls) {
        Object peer = sPeers.get(handle);
        return cls.isInstance(peer) ? cls.cast(peer) : null;
    }

    /** Forgets the peer that the handle names. */
    public static void free(long handle) {
        sPeers.remove(handle);
    }
}
