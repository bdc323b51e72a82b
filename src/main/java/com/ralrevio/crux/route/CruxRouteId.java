/*
 * An immutable route identifier made of a provider type and a provider id string. It converts to
 * and from a binary record, Bundle or Intent extras, and a file path. encode and decode share one
 * layout: a format byte of 0, the type as an unsigned 16-bit value, then the id as a
 * null-terminated string. The Bundle and Intent methods build their keys from a caller-supplied
 * prefix, so the same prefix must be used to write and to read. equals and hashCode both use the
 * type and the id, which lets the id serve as a map key.
 */
package com.ralrevio.crux.route;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.codec.Encoder;
import app.log.Log2;

import java.io.File;

public class CruxRouteId {

    @NonNull private static final String TAG = "CruxRouteId";

    public CruxRouteId(@CruxRouteProviderType.CruxRouteProviderTypeEnum int providerType, @NonNull String providerId) {
        mProviderType = providerType;
        mProviderId = providerId;
    }

    @Nullable
    public static CruxRouteId decode(@NonNull ByteReader b) {
        // Any exception raised while reading is logged and gives a null result rather than
        // propagating.
        try {
            b.expectFormat(0);
            int routeProviderType = b.readUnsignedShort();
            String routeProviderId = b.readNullTerminatedString();
            return new CruxRouteId(routeProviderType, routeProviderId);
        } catch (Exception ex) {
            Log2.error(TAG, "decode Exception", ex);
            ex.printStackTrace();
            return null;
        }
    }

    @Nullable
    public static CruxRouteId fromBundle(@NonNull Bundle bundle, @NonNull String prefix) {
        // -1 matches no provider code, so it marks a missing type entry. With prefix "nav" the
        // keys read are "nav.CruxRouteId.providerType" and "nav.CruxRouteId.providerId"; a missing
        // entry for either gives null.
        int providerTypeNone = -1 ;

        @CruxRouteProviderType.CruxRouteProviderTypeEnum
        final int providerType  = bundle.getInt(prefix + ".CruxRouteId.providerType", providerTypeNone);
        final String providerId = bundle.getString(prefix + ".CruxRouteId.providerId");

        if (providerType == providerTypeNone || providerId == null) {
            return null;
        } else {
            return new CruxRouteId(providerType, providerId);
        }
    }

    @Nullable
    public static CruxRouteId fromFile(@NonNull File routeFile) {
        // The parent directory name selects the provider and the file name becomes the id, so
        // ".../STRAVA/12345" gives type 8 and id "12345". A numeric directory such as "12" is
        // parsed to type 12. A file with no parent, or a directory that fromKey maps to NONE,
        // gives null.
        final String name    = routeFile.getName();
        final File parent = routeFile.getParentFile();

        if (parent == null) {
            return null;
        } else {
            @CruxRouteProviderType.CruxRouteProviderTypeEnum
            final int providerType = CruxRouteProviderType.fromKey(parent.getName());

            if (providerType == CruxRouteProviderType.NONE) {
                return null;
            } else {
                return new CruxRouteId(providerType, name);
            }
        }
    }

    @Nullable
    public static CruxRouteId fromIntent(@NonNull Intent intent, @NonNull String prefix) {
        // Same sentinel and key names as fromBundle, so an id written by populateIntent can be
        // read back with the same prefix.
        int providerTypeNone = -1 ;

        @CruxRouteProviderType.CruxRouteProviderTypeEnum
        final int providerType  = intent.getIntExtra(prefix + ".CruxRouteId.providerType", providerTypeNone);
        final String providerId = intent.getStringExtra(prefix + ".CruxRouteId.providerId");

        if (providerType == providerTypeNone || providerId == null) {
            return null;
        } else {
            return new CruxRouteId(providerType, providerId);
        }
    }

    @NonNull
    public byte[] encode() {
        Encoder encoder = new Encoder();
        encoder.writeByte(0); // format
        encoder.writeUInt16(mProviderType);
        encoder.writeCString(mProviderId);

        return encoder.toByteArray();
    }

    @CruxRouteProviderType.CruxRouteProviderTypeEnum
    private final int   mProviderType;

    @NonNull
    private final String mProviderId;

    @CruxRouteProviderType.CruxRouteProviderTypeEnum
    public int getCruxRouteProviderType() {
        return mProviderType;
    }

    @NonNull
    public String getProviderId() {
        return mProviderId;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }

        // Requires the exact class, so an instance of a subclass never equals a plain CruxRouteId.
        if (obj == null || !CruxRouteId.class.equals(obj.getClass())) {
            return false;
        }

        CruxRouteId other = (CruxRouteId) obj;
        if (mProviderType != other.mProviderType) {
            return false;
        }
        if (!mProviderId.equals(other.mProviderId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Stays consistent with equals because it combines exactly the two fields that equals
        // compares.
        return mProviderType * 31 + mProviderId.hashCode();
    }

    public void populateBundle(@NonNull Bundle bundle, @NonNull String prefix) {
        bundle.putInt(prefix + ".CruxRouteId.providerType", mProviderType);
        bundle.putString(prefix + ".CruxRouteId.providerId", mProviderId);
    }

    public void populateIntent(@NonNull Intent intent, @NonNull String prefix) {
        intent.putExtra(prefix + ".CruxRouteId.providerType", mProviderType);
        intent.putExtra(prefix + ".CruxRouteId.providerId", mProviderId);
    }

    @Override
    @NonNull
    public String toString() {
        // For example, type 8 with id "12345" prints "8:12345".
        return mProviderType + ":" + mProviderId;
    }
}
