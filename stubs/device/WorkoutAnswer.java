// Stand-in for the device's side of the workout characteristic: an idle workout status, and the deleted workouts it is sent.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltWorkoutControl.WorkoutState;
import app.codec.ByteReader;
import app.log.Log2;
import app.transport.blob.StdBlobResult;
import app.workout.status.BWorkoutStatusCodec;
import app.workout.status.WorkoutDeletionsCodec;
import app.workout.status.WorkoutPacket.WorkoutOpCode;

/**
 * Stand-in for the device's side of the workout characteristic: no workout runs on it, so it
 * reports an idle status, and it keeps the list of workouts deleted on the phone.
 */
class WorkoutAnswer implements StandInDevice.Answer {

    /** Key of the deleted-workouts request it keeps in the stand-in's settings. */
    static final String DELETIONS = "workout deletions";

    @NonNull
    private final BlobAnswer deletions;

    WorkoutAnswer(@NonNull StandInDevice device) {
        deletions = new BlobAnswer(device, CharacteristicTypes.BWORKOUT, WorkoutOpCode.SEND_DELETIONS_RSP, DELETIONS,
                data -> {
                    WorkoutDeletionsCodec.WorkoutDeletionsReq req = WorkoutDeletionsCodec.decodeReq(data);
                    return req != null ? WorkoutDeletionsCodec.encodeAck(req.requestId) : StdBlobResult.DECODING_ERROR;
                });
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        switch (op) {
            case WorkoutOpCode.GET_WORKOUT_STATUS:
                device.send(CharacteristicTypes.BWORKOUT, BWorkoutStatusCodec.encodeGetRsp(
                        new BWorkoutStatusCodec.BWorkoutStatusImpl(0, WorkoutState.NONE, null, null)));
                break;
            case WorkoutOpCode.SEND_DELETIONS:
            case WorkoutOpCode.SEND_DELETIONS_LAST:
                deletions.add(r, op == WorkoutOpCode.SEND_DELETIONS_LAST);
                break;
            default:
                Log2.warn("StandInDevice-Workout", "answer not answered", WorkoutOpCode.nameOf(op));
                break;
        }
    }
}
