package com.ralrevio.boltcompanion.ui.display2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.sync.BoltCfgManager;

import com.ralrevio.boltcompanion.ui.BoltArgsFragment;
import com.ralrevio.crux.display.CruxDisplayCfg;
import com.ralrevio.crux.display.CruxDisplayPage;
import com.ralrevio.crux.track.CruxDefnType;

/**
 * Base of the display configuration screens. It holds the display configuration of one device
 * profile while it is edited, and reaches the activity that opens the next screen.
 */
public abstract class BaseDisplayCfgFragment extends BoltArgsFragment {

    /**
     * Implemented by the hosting activity, which opens the screens these fragments lead to.
     */
    public interface DisplayCfgListener {

        void editPage(@NonNull CruxDisplayPage page);

        void onAddFields(@NonNull CruxDisplayPage page);

        void onShowExtraFields(@NonNull CruxDisplayPage page);

        void onReplaceDefn(@NonNull CruxDisplayPage page, @NonNull CruxDefnType defn);
    }

    @Nullable
    private CruxDisplayCfg cruxDisplayCfg;

    /**
     * Read from the stored configuration on first use, then edited in place until committed.
     */
    @NonNull
    protected CruxDisplayCfg getCruxDisplayCfg() {
        if (cruxDisplayCfg == null) {
            cruxDisplayCfg = BoltCfgManager.getInstance2().getDisplayCfg(getBoltId(), getProfileIdToEdit(), getBoltType());
        }
        return cruxDisplayCfg;
    }

    protected void commitCruxDisplayCfg() {
        BoltCfgManager.getInstance2().setDisplayCfg(getBoltId(), getProfileIdToEdit(), getCruxDisplayCfg());
    }

    /**
     * Drops the copy being edited, so the next read takes the stored configuration.
     */
    protected void clearCruxDisplayCfg() {
        cruxDisplayCfg = null;
    }

    /**
     * Replaces the pages with the default ones for the device type and workout type, and stores
     * them.
     */
    protected void resetCruxDisplayCfg() {
        BoltCfgManager cfgManager = BoltCfgManager.getInstance2();
        int workoutType = cfgManager.getWorkoutType(getBoltId(), getProfileIdToEdit());
        cruxDisplayCfg = CruxDisplayCfg.getDefault(getBoltType(), workoutType, getCruxDisplayCfg());
        commitCruxDisplayCfg();
        updateListState();
    }

    /**
     * The hosting activity must implement DisplayCfgListener.
     */
    @NonNull
    protected DisplayCfgListener getParentListener() {
        return (DisplayCfgListener) getHostActivity();
    }
}
