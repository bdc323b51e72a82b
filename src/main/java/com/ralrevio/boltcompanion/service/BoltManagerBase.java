/*
 * Base for processors that run on behalf of one Bolt device, built on a host that supplies the
 * device's identity, Android context, per-workout-type enablement and its optional workout,
 * config, firmware-update and file processors. Subclasses get the typed host through getHost, and
 * create yields no results unless overridden.
 */
package com.ralrevio.boltcompanion.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.processor.BoltFileProcessor;
import app.sensor.processor.HostedProcessor;
import app.fit.session.DataResults;

import com.ralrevio.crux.track.CruxDefn;
import com.ralrevio.support.managers.StdManager;

public abstract class BoltManagerBase extends HostedProcessor {


    public BoltManagerBase(@NonNull BoltManagerHost host) {
        super(host);
    }

    @Override
    public void onUpdate(long time) {
        super.onUpdate(time);
    }

    /**
     * The constructor only accepts a BoltManagerHost, which is what lets this narrowing cast hold
     * for hosts passed through it.
     */
    @NonNull
    @Override
    protected BoltManagerHost getHost() {
        return (BoltManagerHost) super.getHost();
    }

    /**
     * Default produces no results for any definition; subclasses that build results override this.
     */
    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn defn) {
        return null;
    }

    @NonNull
    protected String getName() {
        return getHostName();
    }

    @NonNull
    protected String getBoltAddress() {
        return getHostName();
    }

    protected int getBoltType() {
        return getHostCount();
    }

    //**********************************************************************************************
    // Bolt Manager Host
    //**********************************************************************************************

    public interface BoltManagerHost extends HostedProcessor.Host {

        @NonNull
        String getShortName();

        @NonNull
        String getModelName();

        @NonNull
        Context getContext();

        int getSensorId();

        int getType();

        /**
         * Answers per workout type id, so one device can be enabled for some workout types and not
         * others.
         */
        boolean isEnabled(int workoutTypeId);

        void registerManager(@NonNull StdManager.BackgroundTask<?> manager);

        @Nullable
        BoltWorkoutProcessor getWorkoutProcessor();

        @Nullable
        BoltCfgProcessor getCfgProcessor();

        @Nullable
        RnnrFwuProcessor getFwuProcessor();

        @Nullable
        BoltFileProcessor getFileProcessor();
    }
}
