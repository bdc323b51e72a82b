/*
 * Base for helpers that send reads, writes and notification changes to a device through the host's
 * BtleDevice command channel. Every write variant ends in sendWriteCommand, which checks isEnabled
 * first and returns QUEUE_DISABLED instead of queuing when the helper is off. Reads get the same
 * check, while notification and exclusive-mode calls go straight to the channel. The
 * characteristic id given at construction becomes the default write target.
 */
package app.device.helper;

import androidx.annotation.NonNull;

import app.ble.queue.BtleDevice;
import app.ble.queue.QueueResult;
import app.log.PrefixLogger;

/**
 * Base helper for sending commands to a control point characteristic.
 */
public abstract class ControlPointCommandHelper extends CharacteristicHelper
{
    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger("ControlPointHelper");
    /**
     * Default target for the variants that take no characteristic id.
     */
    private final int commandId;

    /**
     *
     * @param host - host callback
     * @param characteristicId - characteristic id
     */
    public ControlPointCommandHelper(@NonNull ControlPointProvider host, int characteristicId)
    {
        super(host);
        this.commandId = characteristicId;
    }

    @NonNull
    protected QueueResult sendWriteCommand(int characteristicId, @NonNull final byte[] array, int resultId, int timeoutMs)
    {
        // A disabled helper never touches the channel; the caller learns of this only through the
        // returned QUEUE_DISABLED.
        if (isEnabled())
        {
            return getHelper().getCommandChannel().queueBtleWrite(characteristicId, array, resultId, timeoutMs);
        }
        else
        {
            LOG.info("executeWriteCommand cannot send, helper is disabled");
            return QueueResult.QUEUE_DISABLED;
        }
    }

    @NonNull
    protected QueueResult sendWriteCommandDefault(@NonNull byte[] array, int resultId)
    {
        // Writes to the default target, passing 0 as the timeout.
        return writeBytesTo(commandId,array,resultId);
    }

    @NonNull
    protected QueueResult sendWriteCommandWithOffset(@NonNull byte[] array, int resultId, int timeoutMs)
    {
        // Targets the default id and passes the caller's timeout through unchanged.
        return sendWriteCommand(commandId,array,resultId,timeoutMs);
    }

    @NonNull
    protected ControlPointProvider getHelper()
    {
        // The constructor only accepts a ControlPointProvider as host, so this cast relies on
        // getHost returning that same object.
        return (ControlPointProvider)getHost();
    }

    protected int getMaxPacketSize()
    {
        return getHelper().getMaxPacketSize();
    }

    protected boolean isFeatureEnabled(int characteristicId)
    {
        // Asks the channel directly; no isEnabled check applies here or in sendFlagCommand.
        return getHelper().getCommandChannel().isNotificationEnabled(characteristicId);
    }

    @NonNull
    protected QueueResult sendFlagCommand(int characteristicId, boolean value)
    {
        return getHelper().getCommandChannel().queueSetNotification(characteristicId, value);
    }

    /**
     * Returns the channel's result of releasing exclusive mode for targetId.
     */
    protected boolean isStringSupported(@NonNull  String targetId)
    {
        return getHelper().getCommandChannel().releaseExclusiveMode(targetId);
    }

    /**
     * Requests exclusive mode for targetId with the given values and returns the channel's answer.
     */
    protected boolean setStringValues(@NonNull String targetId, @NonNull Integer... targetValue)
    {
        return getHelper().getCommandChannel().requestExclusiveMode(targetId, targetValue);
    }

    @NonNull
    protected QueueResult sendReadCommand(int characteristicId)
    {
        if (isEnabled())
        {
            return getHelper().getCommandChannel().queueBtleRead(characteristicId);
        }
        else
        {
            LOG.info("executeReadCommand cannot send, helper is disabled");
            return QueueResult.QUEUE_DISABLED;
        }
    }

    @NonNull
    protected QueueResult writeByte(byte valueByte, int characteristicId)
    {
        // Writes to commandId; the second parameter is forwarded into the result-id position, and
        // the timeout is 0.
        return writeByteWithArgs(commandId,valueByte,characteristicId,0);
    }

    @NonNull
    protected QueueResult writeByteWithOffset(byte valueByte, int characteristicId, int timeoutMs)
    {
        // Same as writeByte but with the caller's timeout.
        return writeByteWithArgs(commandId,valueByte,characteristicId,timeoutMs);
    }

    @NonNull
    protected QueueResult writeByteTo(int characteristicId, byte valueByte, int resultId)
    {
        // Targets the given characteristic, with a timeout of 0.
        return writeByteWithArgs(characteristicId, valueByte,resultId,0);
    }

    @NonNull
    protected QueueResult writeByteWithArgs(
            int characteristicId, byte valueByte, int restultId, int timeout)
    {
        // Wraps the byte in a one-element array, so every single-byte write shares
        // sendWriteCommand's enabled check.
        return sendWriteCommand(characteristicId,new byte[]{valueByte},restultId,timeout);
    }

    @NonNull
    protected QueueResult writeBytesTo(int characteristicId, @NonNull byte[] data, int resultId)
    {
        return sendWriteCommand(characteristicId, data, resultId, 0);
    }

    public interface ControlPointProvider extends Host {
        int getMaxPacketSize();

        @NonNull
        BtleDevice getCommandChannel();
    }
}
