/*
 * Identifies a plan by a provider type number and a provider id string. encode writes format byte
 * 0, the type as one unsigned byte and the id as a null-terminated string, and decode reads the
 * same layout back. populateBundle and fromBundle store those bytes in a Bundle under k +
 * ".CruxPlanId". equals and hashCode both use the two fields.
 */
package com.ralrevio.crux.plan;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

import java.util.Objects;

public class CruxPlanId {

    @NonNull
    private static final String TAG = CruxPlanId.class.getSimpleName();

    private final int mCruxPlanProviderType;

    @NonNull
    private final String mProviderId;

    public CruxPlanId(int cruxPlanProviderType, @NonNull String providerId) {
        mCruxPlanProviderType = cruxPlanProviderType;
        mProviderId = providerId;
    }

    @Nullable
    public static CruxPlanId decode(@NonNull ByteReader byteReader) {
        try {
            // Exactly one remaining byte marks a null entry; encode always writes at least the
            // format and type bytes, so it never produces this case.
            if (byteReader.remaining() == 1)
                return null; // Null entry

            // Must match the format byte written by encode; any exception here or below ends in
            // the catch and yields null.
            byteReader.expectFormat(0);

            final int cruxPlanProviderType = byteReader.readUnsignedByte();
            final String providerId = byteReader.readNullTerminatedString();

            return new CruxPlanId(cruxPlanProviderType, providerId);

        } catch (Exception e) {
            Log2.error(TAG, "decode Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static CruxPlanId fromBundle(@NonNull Bundle b, @NonNull String k) {
        // The key suffix must match the one used by populateBundle.
        final byte[] bytes = b.getByteArray(k + ".CruxPlanId");

        if (bytes == null)
            return null;

        final ByteReader reader = new ByteReader(bytes);

        return decode(reader);
    }

    @NonNull
    public byte[] encode() {
        final Encoder enc = new Encoder();
        enc.writeByte(0); // Format
        enc.writeUInt8(mCruxPlanProviderType);
        enc.writeCString(mProviderId);
        return enc.toByteArray();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a CruxPlanId.
        if (o == null || !CruxPlanId.class.equals(o.getClass()))
            return false;

        CruxPlanId cruxPlanId = (CruxPlanId) o;

        if (mCruxPlanProviderType != cruxPlanId.mCruxPlanProviderType)
            return false;

        return mProviderId.equals(cruxPlanId.mProviderId);
    }

    public int getCruxPlanProviderType() {
        return mCruxPlanProviderType;
    }

    @NonNull
    public String getProviderId() {
        return mProviderId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCruxPlanProviderType, mProviderId);
    }

    public void populateBundle(@NonNull Bundle b, @NonNull String k) {
        b.putByteArray(k + ".CruxPlanId", encode());
    }

    @Override
    @NonNull
    public String toString() {
        return "CruxPlanId [" + CruxPlanProviderType.toString(mCruxPlanProviderType) + ":" + mProviderId + "]";
    }

}
