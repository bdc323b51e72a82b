/*
 * Stores a bolt id, bolt type and profile id in a fragment's arguments bundle and reads them back
 * for subclasses. putBoltArgs writes the three keys before the fragment is shown, and each getter
 * falls back to a default when its key is absent.
 */
package com.ralrevio.boltcompanion.ui;

import android.os.Bundle;

import androidx.annotation.NonNull;

import app.log.Log2;

import com.ralrevio.support.managers.StdListFragment;

public abstract class BoltArgsFragment extends StdListFragment {

    @NonNull
    public static Bundle putBoltArgs(@NonNull Bundle args, @NonNull String boltId, int boltType, int profileIdToEdit) {
        args.putString("boltId", boltId);
        args.putInt("profileIdToEdit", profileIdToEdit);
        args.putInt("boltType", boltType);
        return args;
    }

    // =============================================================================================

    @NonNull
    protected final String getBoltId() {
        final String boltId = getArgumentsOrNew().getString("boltId");
        // A missing id is reported and an empty string is returned, so callers always get a
        // non-null id.
        if (boltId == null) {
            Log2.reportAssertion("forgot to call populateIntent()");
            return "";
        } else {
            return boltId;
        }
    }

    protected int getBoltType() {
        final int boltType = getArgumentsOrNew().getInt("boltType",-1);
        if (boltType == -1) {
            // Falls back to type 0 when no bolt type was set
            return 0;
        } else {
            return boltType;
        }
    }

    protected int getProfileIdToEdit() {
        // 65535 comes back when putBoltArgs was never called for this fragment.
        return getArgumentsOrNew().getInt("profileIdToEdit", 65535);
    }
}
