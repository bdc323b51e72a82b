/*
 * Tracks the ANT sensor handles belonging to one power meter, identified by pmId, and registers
 * itself with the PioneerPmManager singleton. The manager is told again on every registerCap call
 * and released in onReset. Connections come from the host, and no data results are supplied.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import c.i.c.g.ant.AntSensor;
import app.log.Log2;
import app.sensor.std.PioneerPmManager;
import app.fit.session.DataResults;
import sensor.connection.SensorConnection;

public class PioneerPmProcessor extends BaseProcessor {

    public interface PioneerHost extends ProcessorHost {
        @NonNull
        Collection<SensorConnection> getSources();
    }

    private final int pmId;

    @NonNull
    private final String tag;

    /**
     * Copy-on-write set: adding a handle twice keeps one entry, and iteration sees a stable
     * snapshot while others are added.
     */
    @NonNull
    private final CopyOnWriteArraySet<AntSensor> caps = new CopyOnWriteArraySet<>();

    public PioneerPmProcessor(@NonNull PioneerHost host, @NonNull AntSensor firstAntCap, int pmId) {
        super(host);

        this.pmId = pmId;

        tag = "StdPioneerPmProcessor:" + this.pmId;

        registerCap(firstAntCap);
    }

    //region BaseProcessor

    @Override
    public void onReset() {
        Log2.verbose(tag, "onReleased");
        PioneerPmManager.getInstance().unregisterProcessor(this);
    }

    @Override
    @NonNull
    protected String getName2() {
        return tag;
    }

    @Nullable
    @Override
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        return null;
    }

    //endregion

    //region Overrides

    @NonNull
    @Override
    protected PioneerHost getHost() {
        return (PioneerHost) super.getHost();
    }

    //endregion

    //region Accessors

    public int getPmId() {
        return pmId;
    }

    /**
     * Returns the live set, not a copy, so callers see later registrations.
     */
    @NonNull
    public CopyOnWriteArraySet<AntSensor> getCaps() {
        return caps;
    }

    @NonNull
    public Collection<SensorConnection> getSensors() {
        return getHost().getSources();
    }

    //endregion

    //region Registration

    public void registerCap(@NonNull AntSensor cap) {
        caps.add(cap);

        Log2.debug(tag, "registerCap", caps.size(), "caps");

        PioneerPmManager pioneerPmManager = PioneerPmManager.getInstance();
        // Registration repeats on every call, including the one from the constructor; the manager
        // receives the same processor each time.
        pioneerPmManager.registerProcessor(this);
    }

    //endregion
}
