package com.ralrevio.boltcompanion.ui.workouttab;

/**
 * The parent fragment of the workout tab's screens, told when the screen it shows is out of date.
 */
interface WorkoutTabHost {

    /**
     * The primary bike computer is another one than the screen shows.
     *
     * @param forceReplace rebuild the screen even when its kind stays the same
     */
    void notifyBoltChanged(boolean forceReplace);

    /**
     * The bike computer has workout content to show.
     */
    void notifyContentChanged();
}
