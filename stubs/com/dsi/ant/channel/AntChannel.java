// Stand-in for the ANT radio SDK's AntChannel (not served; the phone has no ANT radio): a channel that is never handed out; its calls fail as a lost service.
package com.dsi.ant.channel;

import android.os.RemoteException;

import com.dsi.ant.message.ChannelId;
import com.dsi.ant.message.ChannelType;
import com.dsi.ant.message.ExtendedAssignment;
import com.dsi.ant.message.LibConfig;
import com.dsi.ant.message.LowPrioritySearchTimeout;
import com.dsi.ant.message.fromant.AntVersionMessage;

/**
 * One ANT channel. {@link AntChannelProvider} never hands one out without a radio; every command
 * answers as a service that is gone (RemoteException), release does nothing.
 */
public class AntChannel {

    AntChannel() {
    }

    private static RemoteException notServed() {
        return new RemoteException("ANT radio service not installed");
    }

    /** Sets the adapter event handler. */
    public void setAdapterEventHandler(IAntAdapterEventHandler handler) throws RemoteException {
        throw notServed();
    }

    /** Sets the channel event handler. */
    public void setChannelEventHandler(IAntChannelEventHandler handler) throws RemoteException {
        throw notServed();
    }

    /** Assigns the channel. */
    public void assign(ChannelType channelType, ExtendedAssignment extendedAssignment) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    public void m() throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sets the RF frequency. */
    public void setRfFrequency(int rfFrequency) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sets the channel period. */
    public void setPeriod(int channelPeriod) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sets the proximity search threshold. */
    public void setProximityThreshold(int proximityThreshold) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sets the low priority search timeout. */
    public void setSearchTimeout(LowPrioritySearchTimeout timeout) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sets the extended data the adapter adds to received messages. */
    public void setAdapterWideLibConfig(LibConfig libConfig) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sets the channel id. */
    public void setChannelId(ChannelId channelId) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Opens the channel. */
    public void open() throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Releases the channel: nothing is held. */
    public void release() {
    }

    /** Requests the ANT version of the adapter. */
    public AntVersionMessage requestAntVersion() throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sends acknowledged data. */
    public void startSendAcknowledgedData(byte[] data) throws RemoteException, AntCommandFailedException {
        throw notServed();
    }

    /** Sets the broadcast data. */
    public void setBroadcastData(byte[] data) throws RemoteException {
        throw notServed();
    }
}
