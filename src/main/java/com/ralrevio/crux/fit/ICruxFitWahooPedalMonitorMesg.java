package com.ralrevio.crux.fit;

import androidx.annotation.Nullable;

/**
 * Efficiency is positive torque * 100 / absolute torque. For example, 40 Nm positive out of 50 Nm
 * absolute gives 80 %.
 */
public interface ICruxFitWahooPedalMonitorMesg {

    /** Cadence unit RPM */
    @Nullable Short getCadenceRpm();

    /** Pedal efficiency unit %
     *  Total positive torque * 100 / Total absolute torque = Pedal efficiency */
    @Nullable Short getEfficiencyPercent();

    /**
     * Crank force along pedal stroke axis. Units Newtons.
     */
    @Nullable Short getNormal(int side);

    int getSideCode();

    /**
     * Crank force along crank rotation axis. Units Newtons.
     */
    @Nullable Short getTangent(int side);

    /**
     * Time in milliseconds; a primitive, so never null.
     */
    long getTimeMs();

    /** Torque unit Nm  */
    @Nullable Float getTorqueNm();
}
