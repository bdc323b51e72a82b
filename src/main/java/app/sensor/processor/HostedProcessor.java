/*
 * Narrows BaseProcessor's host to Host, which adds a name and a count that subclasses read through
 * getHostName and getHostCount, and answers null for every data definition.
 */
package app.sensor.processor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.crux.track.CruxDefn;

import app.fit.session.DataResults;

public abstract class HostedProcessor extends BaseProcessor {

    public interface Host extends ProcessorHost {

        @NonNull
        String getName5();

        int getCount();
    }

    public HostedProcessor(@NonNull Host host) {
        super(host);
    }

    @NonNull
    protected String getHostName() {
        return getHost().getName5();
    }

    protected int getHostCount() {
        return getHost().getCount();
    }

    @Override
    @NonNull
    protected HostedProcessor.Host getHost() {
        // The cast holds as long as BaseProcessor returns the host it was given, since the only
        // constructor accepts a Host.
        return (Host) super.getHost();
    }

    @Override
    @Nullable
    public DataResults create(@NonNull CruxDefn cruxDefn) {
        return null;
    }
}
