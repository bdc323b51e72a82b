/*
 * Wraps a DeviceConnection so code holding this processor can read the connection's current state.
 * It sources no data types, so every create request is answered with a not-sourced result.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;

import app.device.api.DeviceConnection;
import app.fit.session.DataResults;
import app.log.PrefixLogger;

import com.ralrevio.crux.track.CruxDefn;

/**
 * Exposes {@link DeviceConnection#getState()} to the rest of the app.
 */
public class ConfirmConnectionProcessor extends BaseProcessor {

    static private final String TAG = "StdConfirmConnectionProcessor";
    static private final PrefixLogger LOG = new PrefixLogger(TAG);

    public ConfirmConnectionProcessor(@NonNull ProcessorHost processorHost,
                                      @NonNull DeviceConnection connectionManager) {
        super(processorHost);
        // The connection is kept for the processor's lifetime. getConnectionState asks it on every
        // call, so no state is cached here.
        this.connectionManager = connectionManager;
    }


    @NonNull
    private final DeviceConnection connectionManager;

    @NonNull
    public DeviceConnection.ConnectionState getConnectionState() {
        return connectionManager.getState();
    }


    //-------------------------------------------------------------------------
    // StdProcessor Overrides
    //-------------------------------------------------------------------------

    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        // This processor sources no data types
        return DataResults.createNotSourced(cruxDefn);
    }

    @Override
    protected @NonNull
    String getName2() {
        return TAG;
    }
}
