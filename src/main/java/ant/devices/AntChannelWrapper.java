/*
 * Wraps an AntChannel so each service call is timed or logged, and its RemoteException or
 * AntCommandFailedException becomes a return value instead of propagating. open and sendAckData
 * return small integer codes that AntChannelManager and AntDeviceChannelManager switch on. The
 * version and broadcast calls signal failure with null or false.
 */
package ant.devices;

import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.units.TimePeriod;
import ant.adapter.ChannelErrors;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntCommandFailedException;
import com.dsi.ant.channel.AntCommandFailureReason;
import com.dsi.ant.message.ChannelId;

/**
 * Wrap AntChannel to log/error handle
 */
public class AntChannelWrapper {

    private static final @NonNull String TAG = "ANTChannel";

    private final @NonNull AntChannel channel;

    public AntChannelWrapper(@NonNull AntChannel channel) {
        this.channel = channel;
    }

    /**
     * Sets the channel ID and then opens. Returns 0 on success, 1 on RemoteException, 3 when the
     * failure reason is BACKGROUND_SCAN_IN_USE, and 2 for a null or any other failure reason.
     */
    public int open(@NonNull ChannelId acm) {
        try {
            long t0 = TimePeriod.upTimeMs();
            channel.setChannelId(acm);
            channel.open();
            Log2.verbose(TAG, "open took", TimePeriod.msSince(t0), "ms");
            return 0;
        } catch (RemoteException e) {
            Log2.errorArgs(TAG, "open RemoteException", e);
            e.printStackTrace();
            return 1;
        } catch (AntCommandFailedException e) {
            AntCommandFailureReason failureReason = e.getFailureReason();
            if (failureReason == null) {
                Log2.error(TAG, "open failureReason null");
                return 2;
            } else {
                switch (failureReason) {
                    // Background scan in use is only warned about; AntChannelManager may treat
                    // this code as success for background-scan configs.
                    case BACKGROUND_SCAN_IN_USE:
                        Log2.warn(TAG, "open", ChannelErrors.describe(e));
                        return 3;
                    default:
                        Log2.errorArgs(TAG, "open", ChannelErrors.describe(e));
                        e.printStackTrace();
                        return 2;
                }
            }
        }
    }

    /**
     * Releases the underlying channel; AntChannelManager drops its reference right after calling
     * this.
     */
    public void release() {
        Log2.info(TAG, "release");
        channel.release();
    }

    /**
     * Both exception types are logged and collapse to null, so callers cannot tell which failure
     * occurred.
     */
    public @Nullable com.dsi.ant.message.fromant.AntVersionMessage requestAntVersion() {
        try {
            return channel.requestAntVersion();
        } catch (RemoteException e) {
            Log2.errorArgs(TAG, "requestAntVersion RemoteException", e);
            e.printStackTrace();
            return null;
        } catch (AntCommandFailedException e) {
            Log2.errorArgs(TAG, "requestAntVersion AntCommandFailedException", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null whenever the version request failed.
     */
    public @Nullable String getAntVersionString() {
        com.dsi.ant.message.fromant.AntVersionMessage antVersion = requestAntVersion();

        if (antVersion != null) {
            return antVersion.getVersionString();
        } else {
            return null;
        }
    }

    /**
     * Only starts the transfer; the outcome arrives later as a TRANSFER_TX_COMPLETED or
     * TRANSFER_TX_FAILED channel event. Returns 0 when started, 2 for TRANSFER_IN_PROGRESS, 3 for
     * CANCELLED, and 1 for a RemoteException, a null reason or any other reason.
     */
    public int sendAckData(@NonNull byte[] data) {
        try {
            long t0 = TimePeriod.upTimeMs();
            channel.startSendAcknowledgedData(data);
            Log2.verbose(TAG, "sendAckData took", TimePeriod.msSince(t0), "ms");
            return 0;
        } catch (RemoteException e) {
            Log2.errorArgs(TAG, "sendAckData RemoteException", e);
            return 1;
        } catch (AntCommandFailedException e) {
            Log2.errorArgs(TAG, "sendAckData AntCommandFailedException", e);
            AntCommandFailureReason failureReason = e.getFailureReason();

            if (failureReason == null) {
                return 1;
            }

            switch (failureReason) {
                case TRANSFER_IN_PROGRESS:
                    return 2;
                case CANCELLED:
                    return 3;
                case BACKGROUND_SCAN_IN_USE:
                case CHANNEL_RESPONSE:
                case CHANNEL_RELEASING:
                case INVALID_REQUEST:
                case IO_ERROR:
                case TRANSFER_FAILED:
                case UNKNOWN:
                    return 1;
                // A reason not listed above also returns 1, after reporting an assertion.
                default:
                    Log2.reportAssertion(failureReason);
                    return 1;
            }
        }
    }

    public boolean setBroadcastData(@NonNull byte[] data) {
        try {
            long t0 = TimePeriod.upTimeMs();
            channel.setBroadcastData(data);
            Log2.verbose(TAG, "setBroadcastData took", TimePeriod.msSince(t0), "ms");
            return true;
        } catch (RemoteException e) {
            Log2.errorArgs(TAG, "setBroadcastData RemoteException", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Exposes the raw channel; calls made on it bypass this class's logging and error mapping.
     */
    public @NonNull AntChannel getChannel() {
        return channel;
    }
}
