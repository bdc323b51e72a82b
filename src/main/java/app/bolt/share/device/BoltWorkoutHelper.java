/*
 * Sends workout control requests to a connected device over a control point and turns its replies
 * into listener callbacks. Outgoing requests are encoded by codecs, split into parts no larger
 * than getMaxPacketSize, and each part is written with a packet type and a numeric offset built
 * from the request id. Incoming packets enter through processPacket, which dispatches on type: a
 * status reply is cached, multi-part data is handed to one of two blob receivers, and other
 * replies go straight to the notify methods. Each notify method logs, in two cases also forwards
 * to a BoltAngiHelper found through the host, and posts callbacks on handler only when listeners
 * exist. On connect the helper sends a status request, whose reply fills the cache that getWorkout
 * reads.
 */
package app.bolt.share.device;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.util2.ByteCounter;
import app.util2.SafeList;
import app.device.api.Capability.CapabilityType;
import app.bolt.transfer.BoltWorkoutControl;
import app.ant.queue.DeviceFeatures;
import app.device.helper.CharacteristicHelper;
import app.device.helper.ControlPointCommandHelper;
import app.packet.Packet;
import app.transport.blob.Blob;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.transport.blob.StdBlobRsp;
import app.transport.blob.StdBlobStatus;
import app.workout.status.BWorkoutStatusCodec;
import app.workout.status.RemoteWorkoutCmdCodec;
import app.workout.status.RemoteWorkoutCmdEventPacket;
import app.workout.status.WorkoutDataV1Codec;
import app.workout.status.WorkoutDataV2Codec;
import app.workout.status.WorkoutDataV2ReqCodec;
import app.workout.status.WorkoutDeletionsCodec;
import app.workout.status.WorkoutDisplayValuesCodec;

import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;

import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;

public class BoltWorkoutHelper extends ControlPointCommandHelper implements BoltWorkoutControl {

    @NonNull
    private static final String TAG9 = "BWorkoutHelper";

    /**
     * The host supplies the control point and also looks up sibling helpers by class;
     * getWorkoutFeature relies on that lookup to reach a BoltAngiHelper.
     */
    public interface Host extends ControlPointCommandHelper.ControlPointProvider {

        @Nullable
        CharacteristicHelper getHelper(Class<? extends CharacteristicHelper> clazz);
    }

    /**
     * Source of request ids for requestWorkoutData only; every other send method takes its reqId
     * from the caller.
     */
    @NonNull
    private final ByteCounter sequence = new ByteCounter();

    /**
     * One object serves as both the container and the lock, so getWorkout and the type 157 branch
     * of processPacket read and write status under the same monitor.
     */
    private static class WorkoutStatusHolder {

        WorkoutStatus status;
    }

    @NonNull
    private final WorkoutStatusHolder statusHolder;
    
    /**
     * Iteration over a CopyOnWriteArraySet works on a snapshot, so listeners added or removed
     * while a posted callback loop runs do not throw ConcurrentModificationException.
     */
    @NonNull
    private final CopyOnWriteArraySet<BoltWorkoutListener> listeners;
    
    public BoltWorkoutHelper(@NonNull Host host) {
        super(host, 57372);
        statusHolder = new WorkoutStatusHolder();
        listeners = new CopyOnWriteArraySet<>();
    }
    
    // //////////////////////////////////////////////////////////////
    // BoltWorkoutControl
    // //////////////////////////////////////////////////////////////

    @Override
    public boolean isRunning() {
        Log2.verbose(TAG9, "sendGetWorkoutStatus");
        // Returns only whether the get-status write succeeded; the status itself arrives later as
        // a type 157 packet, which processPacket caches and announces.
        return sendWriteCommandDefault(BWorkoutStatusCodec.encodeGetReq(), 157).success();
    }

    @Override
    public WorkoutStatus getWorkout() {
        // Stays null until the first type 157 reply has been processed.
        synchronized (statusHolder) {
            return statusHolder.status;
        }
    }

    @Override
    public Integer requestWorkoutData(@NonNull CruxBoltWorkoutDataReq request) {
        // The same id is returned to the caller so it can match later onWorkoutData and
        // onFlagChanged callbacks carrying this reqId.
        int reqId = sequence.nextSequence();
        Log2.verbose(TAG9, "sendGetWorkoutDataV2", reqId, request);
        SafeList<byte[]> parts = WorkoutDataV2ReqCodec.encodeReqParts(reqId, request, getMaxPacketSize());
        boolean success = true;
        // Because the result is computed before the &=, every part is written even after one
        // fails; success ends up true only if all writes succeeded.
        for (int ii = 0, len = parts.size(); ii < len; ++ii) {
            // Offsets are reqId * 100 + part index, so reqId 7 split into 3 parts is written at
            // 700, 701 and 702; offsets of different requests stay apart while a request has fewer
            // than 100 parts.
            var result = sendWriteCommandWithOffset(parts.get(ii), 323, reqId * 100 + ii);
            success &= result.success();
        }
        // An empty parts list sends nothing and still returns reqId, since success starts true.
        return success ? reqId : null;
    }

    @Override
    public boolean startWorkout(@NonNull WorkoutStatus status) {
        Log2.verbose(TAG9, "sendSetWorkoutStatus", status);
        return sendWriteCommandDefault(BWorkoutStatusCodec.encodeSetReq(status), 158).success();
    }

    @Override
    public boolean cancelWorkout(int flag) {
        Log2.verbose(TAG9, "sendGetWorkoutStatus");
        return sendWriteCommandDefault(RemoteWorkoutCmdCodec.encodeReq(flag), 328).success();
    }
    
    @Override
    protected void clearListeners() {
        listeners.clear();
    }

    @Override
    protected void onConnected() {
        Log2.verbose(TAG9, "onDeviceConnected");
        // The superclass is connected first so the capability registration and the status request
        // below go out on a ready control point.
        super.onConnected();

        // 16 is the DEVICE_ELEMNT feature
        if (DeviceFeatures.isFeatureEnabled(16)) {
            registerCapability(CapabilityType.BoltWorkout);
        } else {
            Log2.error(TAG9, "onDeviceConnected Feature DEVICE_ELEMNT not enabled");
        }

        // Sends the initial status request so that getWorkout has a value once the type 157 reply
        // arrives.
        isRunning();
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public void processPacket(@NonNull Packet packet) {
        switch (packet.getType()) {
            case 157:
                BWorkoutStatusCodec.GetRsp getRsp = (BWorkoutStatusCodec.GetRsp) packet;
                // notifyWorkoutStatus runs while the lock is held, so the BoltAngiHelper forward
                // happens under it; listener callbacks are posted to handler and run after the
                // lock is released.
                synchronized (statusHolder) {
                    statusHolder.status = getRsp;
                    notifyWorkoutStatus(statusHolder.status);
                }
                break;
            case 329:
                RemoteWorkoutCmdCodec.RemoteWorkoutCmdRsp remoteWorkoutCmdRsp = (RemoteWorkoutCmdCodec.RemoteWorkoutCmdRsp) packet;
                notifyRemoteWorkoutCmdRsp(remoteWorkoutCmdRsp.getEventType(), remoteWorkoutCmdRsp.getStatus());
                break;
            case 158:
                BWorkoutStatusCodec.SetRsp setRsp = (BWorkoutStatusCodec.SetRsp) packet;
                notifySetWorkoutStatusRsp(setRsp.getResultCode());
                break;
            case 232:
                RemoteWorkoutCmdEventPacket remoteWorkoutCmdEventPacket = (RemoteWorkoutCmdEventPacket) packet;
                notifyRemoteWorkoutCmdEvent(remoteWorkoutCmdEventPacket.getEventType());
                break;
            case 231:
                WorkoutDisplayValuesCodec.WorkoutDisplayValuesRsp displayValuesRsp = (WorkoutDisplayValuesCodec.WorkoutDisplayValuesRsp) packet;
                StdBlobRsp displayValuesBlobRsp = displayValuesRsp.getPacket();
                int status = displayValuesBlobRsp.getStatus();
                // Only blob statuses 0, 2 and 3 are reported to listeners; any other status is
                // dropped silently.
                if ((status == 0) || (status == 2)
                        || (status == 3)) {
                    notifySetDisplayValuesRsp(displayValuesBlobRsp.getReqId(), status);
                }
                break;
            case 321: {
                WorkoutDataV2Codec.WorkoutDataV2Part workoutDataV2Part = (WorkoutDataV2Codec.WorkoutDataV2Part) packet;
                // Data parts go to workoutDataReceiver; its onBlob override decodes the blob and
                // reports it with the request id.
                workoutDataReceiver.addPacket(workoutDataV2Part.getPacket());
                break;
            }

            case 322:
                WorkoutDataV2Codec.WorkoutDataV2Rsp workoutDataV2Rsp = (WorkoutDataV2Codec.WorkoutDataV2Rsp) packet;
                StdBlobRsp blobRsp = workoutDataV2Rsp.getPacket();
                // Carries only the request id and blob status; notifyWorkoutDataV2Rsp turns that
                // status into a boolean flag.
                notifyWorkoutDataV2Rsp(blobRsp.getReqId(), blobRsp.getStatus());
                break;
            case 159: {
                WorkoutDataV1Codec.WorkoutDataV1Rsp workoutDataV1Rsp = (WorkoutDataV1Codec.WorkoutDataV1Rsp) packet;
                notifyWorkoutDataV1(
                        workoutDataV1Rsp.getWorkoutNum(), workoutDataV1Rsp.getDataType(), workoutDataV1Rsp.getAvgType(), workoutDataV1Rsp.getLapIndex(),
                        workoutDataV1Rsp.getValue());
                break;
            }
            case 216: {
                WorkoutDeletionsCodec.WorkoutDeletionsReqPart workoutDeletionsReqPart = (WorkoutDeletionsCodec.WorkoutDeletionsReqPart) packet;
                // Incoming deletion parts use the same type 216 that setDataFields writes;
                // deletionsReceiver's onBlob decodes them and reports the deleted ids.
                deletionsReceiver.addPacket(workoutDeletionsReqPart);
                break;
            }
            case 217: {
                WorkoutDeletionsCodec.WorkoutDeletionsRsp workoutDeletionsRsp = (WorkoutDeletionsCodec.WorkoutDeletionsRsp) packet;
                // Deletion replies are only logged; no listener is told.
                Log2.verbose(TAG9, "processPacket ignoring", workoutDeletionsRsp);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean setDataFields(int reqId, @NonNull int[] workoutIds) {
          Log2.verbose(TAG9, "sendDeletedWorkouts", reqId, Arrays.toString(workoutIds));

        boolean success = true;
        // Encodes workoutIds as a deletions request and writes each part with type 216, using the
        // same reqId * 100 + index offset and all-parts success rule as requestWorkoutData.
        SafeList<byte[]> parts = WorkoutDeletionsCodec.encodeReqParts(reqId, workoutIds, getMaxPacketSize());
        for (int ii = 0, len = parts.size(); ii < len; ++ii) {
            var result = sendWriteCommandWithOffset(parts.get(ii), 216, reqId * 100 + ii);
            success &= result.success();
        }
        return success;
    }

    @Override
    public boolean setDataAverage(int reqId, @NonNull CruxDataType dataType, @NonNull CruxAvgType avgType, @Nullable Integer index) {
        Log2.verbose(TAG9, "sendGetWorkoutDataV1", reqId, dataType, avgType, index);
        var request = WorkoutDataV1Codec.encodeReq(reqId, dataType, avgType, index);
        // Offset is reqId * 1000 + dataType code * 20 + avgType code; for reqId 2, data type code
        // 5 and average type code 3 it is 2000 + 100 + 3 = 2103.
        return sendWriteCommandWithOffset(request, 159, reqId * 1000 + dataType.getCode() * 20 + avgType.getCode()).success();
    }
    
    @Override
    public boolean sendData(int reqId, @NonNull byte[] data) {
        Log2.verbose(TAG9, "sendWorkoutDataV2", reqId);
      // The data is sent as type 321 parts, the same type that processPacket feeds to
      // workoutDataReceiver when it arrives from the device.
      SafeList<byte[]> parts = WorkoutDataV2Codec.encodeReqParts(reqId, data, getMaxPacketSize());
      boolean success = true;
      for (int ii = 0, len = parts.size(); ii < len; ++ii) {
          var result = sendWriteCommandWithOffset(parts.get(ii), 321, reqId * 100 + ii);
          success &= result.success();
      }
      return success;
    }

    @Override
    public boolean sendCommand(int reqId, @NonNull byte[] data) {
        Log2.verbose(TAG9, "sendSetDisplayValues", reqId);
        boolean success = true;
        // The display values are written as type 231 parts; the device's type 231 reply is
        // reported through notifySetDisplayValuesRsp.
        SafeList<byte[]> parts = WorkoutDisplayValuesCodec.encodeReq(reqId, data, getMaxPacketSize());
        for (int ii = 0, len = parts.size(); ii < len; ++ii) {
            var result = sendWriteCommandWithOffset(parts.get(ii), 231, reqId * 100 + ii);
            success &= result.success();
        }
        return success;
    }
    
    private void notifyDeletedWorkouts(@NonNull final int[] deletedWorkoutIds) {
        Log2.verbose(TAG9, "notifyDeletedWorkouts", deletedWorkoutIds.length);
        
        // With no listeners nothing is posted; the log line above is still written.
        if (listeners.isEmpty()) return;
        
        // Callbacks run later on handler's thread, not on the thread that processed the packet, so
        // the ids array is captured in the closure.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onDataFieldsChanged(deletedWorkoutIds);
                }
            }
        });
    }
    
    /**
     * Reports device-initiated type 232 events through onEvent.
     */
    private void notifyRemoteWorkoutCmdEvent(int cmd) {
        Log2.verbose(TAG9, "notifyRemoteWorkoutCmdEvent", WorkoutEvent.describe(cmd));
        
        if (listeners.isEmpty()) return;
        
        final int fCmd = cmd;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onEvent(fCmd);
                }
            }
        });
    }
    
    /**
     * Reports the reply to a remote workout command through onSettingChanged with the event type
     * and status from the type 329 packet.
     */
    private void notifyRemoteWorkoutCmdRsp(int cmd, int result) {
        Log2.verbose(TAG9, "notifyRemoteWorkoutCmdRsp", WorkoutEvent.describe(cmd), CommandStatus.describe(result));
        
        if (listeners.isEmpty()) return;
        
        final int fCmd = cmd;
        final int fResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onSettingChanged(fCmd, fResult);
                }
            }
        });
    }
    
    private void notifySetDisplayValuesRsp(int reqId, int status) {
        Log2.verbose(TAG9, "notifySetDisplayValuesRsp", reqId, StdBlobStatus.describe(status));
        
        if (listeners.isEmpty()) return;
        
        final int fReqId = reqId;
        final int fStatus = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onStateChanged(fReqId, fStatus);
                }
            }
        });
    }

    /**
     * Receives the result code of a type 158 set-status reply and hands it to onResult.
     */
    private void notifySetWorkoutStatusRsp(@NonNull WorkoutResult result) {
        Log2.verbose(TAG9, "notifySetWorkoutStatusRsp", result);
        
        if (listeners.isEmpty()) return;
        
        final WorkoutResult fResult = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onResult(fResult);
                }
            }
        });
    }

    @androidx.annotation.AnyThread
    private void notifyWorkoutDataV1(int workoutNum, @NonNull CruxDataType dataType, 
                                     @NonNull CruxAvgType avgType, @Nullable Integer lapIndex,
                                     @Nullable Double value) {
        Log2.verbose(TAG9, "notifyWorkoutDataV1", workoutNum, dataType, avgType, value);
        
        // The BoltAngiHelper is told before the listener check, so it receives V1 values even when
        // no listeners are registered.
        BoltAngiHelper boltAngiHelper = getWorkoutFeature();
        if (boltAngiHelper != null) boltAngiHelper.notifyWorkoutDataV1(workoutNum, dataType, avgType, lapIndex, value);
        
        if (listeners.isEmpty()) return;
        
        final int fWorkoutNum = workoutNum;
        final CruxDataType fDataType = dataType;
        final CruxAvgType fAvgType = avgType;
        final Integer fLapIndex = lapIndex;
        final Double fValue = value;
        // Parameters are copied into final locals so the anonymous Runnable can capture them.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onDataValue(fWorkoutNum, fDataType, fAvgType, fLapIndex, fValue);
                }
            }
        });
    }
    
    /**
     * Called from workoutDataReceiver once a type 321 blob has been decoded; the request id lets
     * listeners match it to requestWorkoutData.
     */
    private void notifyWorkoutDataV2(int reqId, @NonNull CruxBoltWorkoutData event) {
        Log2.verbose(TAG9, "notifyWorkoutDataV2", reqId, event);
        
        if (listeners.isEmpty()) return;
        
        final int fRequestId = reqId;
        final CruxBoltWorkoutData workoutData = event;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onWorkoutData(fRequestId, workoutData);
                }
            }
        });
    }
    
    private void notifyWorkoutDataV2Rsp(int reqId, int flag) {
        Log2.verbose(TAG9, "notifyWorkoutDataV2Rsp", reqId, StdBlobStatus.describe(flag));
        
        if (listeners.isEmpty()) return;
        
        final int fReqId = reqId;
        // Blob status 0 or 1 becomes true and every other status false; status 1 gives true,
        // status 2 gives false.
        final boolean fFlag = (flag == 0) || (flag == 1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onFlagChanged(fReqId, fFlag);
                }
            }
        });
    }
    
    private void notifyWorkoutStatus(@NonNull WorkoutStatus status) {
        Log2.verbose(TAG9, "notifyWorkoutStatus", status);
        
        // As in notifyWorkoutDataV1, the forward happens before the listener check, so it does not
        // depend on any listener being registered.
        BoltAngiHelper boltAngiHelper = getWorkoutFeature();
        if (boltAngiHelper != null) boltAngiHelper.notifyWorkoutStatus(status);
        
        if (listeners.isEmpty()) return;
        
        final WorkoutStatus fStatus = status;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BoltWorkoutListener listener : listeners) {
                    listener.onWorkoutStatus(fStatus);
                }
            }
        });
    }
    
    @Nullable
    private BoltAngiHelper getWorkoutFeature() {
        // Returns null when the host has no BoltAngiHelper, which both callers check before
        // forwarding.
        return (BoltAngiHelper) getHost().getHelper(BoltAngiHelper.class);
    }
    
    // //////////////////////////////////////////////////////////////
    // Blob Receivers
    // //////////////////////////////////////////////////////////////
    
    @NonNull
    private final StdBlobReceiver deletionsReceiver = new StdBlobReceiver() {

        @NonNull
        @Override
        protected String getTag() {
            return TAG;
        }
        
        @NonNull
        static final String TAG = "BWorkoutHelper-DeletionsReceiver";
        
        @NonNull
        @Override
        protected StdBlobResult onBlob(int reqId, int flag, @NonNull Blob blob) {
            // Decodes the assembled blob bytes into a deletions request; null means the bytes
            // could not be decoded.
            WorkoutDeletionsCodec.WorkoutDeletionsReq event = WorkoutDeletionsCodec.decodeReq(blob.getData());

            if (event == null) {
                Log2.error(TAG, "onBlob BWorkoutDeletionsCodec.decodeReq FAILED");
                // A failed decode is reported back as DECODING_ERROR and no listener is notified.
                return StdBlobResult.DECODING_ERROR;
            }
            
            Log2.verbose(TAG, "onBlob", event);
            int[] deletedWorkoutIds = event.deletedWorkoutIds;
            // Listeners receive the decoded id array through onDataFieldsChanged.
            notifyDeletedWorkouts(deletedWorkoutIds);
            
            return StdBlobResult.SUCCESS;
        }
        
    };
    
    @NonNull
    private final StdBlobReceiver workoutDataReceiver = new StdBlobReceiver() {

        @NonNull
        @Override
        protected String getTag() {
            return TAG;
        }
        
        @NonNull
        static final String TAG = "BWorkoutHelper-WorkoutDataV2Receiver";
        
        @NonNull
        @Override
        protected StdBlobResult onBlob(int reqId, int flag, @NonNull Blob blob) {
            // Unlike the deletions receiver, the decode result is not checked for null before it
            // is logged and passed on.
            CruxBoltWorkoutData event = CruxBoltWorkoutData.decode(blob.getData());

            Log2.verbose(TAG, "onBlob", event);
            notifyWorkoutDataV2(reqId, event);
            
            // Always reports SUCCESS, whatever the decode produced.
            return StdBlobResult.SUCCESS;
        }
        
    };

    @Override
    protected @NonNull Host getHost() {
        // The cast holds because the constructor accepts only a Host and passes it to the
        // superclass.
        return (Host) super.getHost();
    }

    @Override
    public void addListener(@NonNull BoltWorkoutListener listener) {
        // Adding a listener that is already present has no effect, since the set keeps no
        // duplicates.
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull BoltWorkoutListener listener) {
        listeners.remove(listener);
    }
}
