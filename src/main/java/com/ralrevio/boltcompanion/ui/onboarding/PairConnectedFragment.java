package com.ralrevio.boltcompanion.ui.onboarding;

/**
 * The step shown once a paired device is connected and syncs; only its host interface is in use.
 */
public class PairConnectedFragment {

    public interface ParentListener {

        void onSync();

        void onSyncComplete();
    }
}
