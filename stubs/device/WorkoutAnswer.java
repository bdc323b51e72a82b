// Stand-in for the device's side of the workout characteristic: the workout status it holds, the deleted workouts and display values it is sent.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltWorkoutControl.WorkoutState;
import app.bolt.transfer.BoltWorkoutControl.WorkoutStatus;
import app.codec.ByteReader;
import app.log.Log2;
import app.transport.blob.StdBlobResult;
import app.workout.status.BWorkoutStatusCodec;
import app.workout.status.WorkoutDeletionsCodec;
import app.workout.status.WorkoutPacket.WorkoutOpCode;

/**
 * Stand-in for the device's side of the workout characteristic: it reports the workout status it
 * holds (idle with its latest workout (WorkoutFiles) until its rider starts a ride,
 * {@link StandInDevice#ride}, or the phone sets the status of the ride it records), and it keeps
 * the list of workouts deleted on the phone and the display values the phone sends.
 */
class WorkoutAnswer implements StandInDevice.Answer {

    /** Key of the deleted-workouts request it keeps in the stand-in's settings. */
    static final String DELETIONS = "workout deletions";

    /** Key of the workout status it holds in the stand-in's settings. */
    static final String STATUS = "workout status";

    /** Key of the display values it keeps in the stand-in's settings. */
    static final String DISPLAY_VALUES = "display values";

    @NonNull
    private final BlobAnswer deletions;

    @NonNull
    private final BlobAnswer displayValues;

    WorkoutAnswer(@NonNull StandInDevice device) {
        deletions = new BlobAnswer(device, CharacteristicTypes.BWORKOUT, WorkoutOpCode.SEND_DELETIONS_RSP, DELETIONS,
                data -> {
                    WorkoutDeletionsCodec.WorkoutDeletionsReq req = WorkoutDeletionsCodec.decodeReq(data);
                    return req != null ? WorkoutDeletionsCodec.encodeAck(req.requestId) : StdBlobResult.DECODING_ERROR;
                });
        displayValues = new BlobAnswer(device, CharacteristicTypes.BWORKOUT, WorkoutOpCode.SET_DISPLAY_VALUES_RSP, DISPLAY_VALUES);
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        switch (op) {
            case WorkoutOpCode.GET_WORKOUT_STATUS:
                Object status = device.settings.get(STATUS);
                device.send(CharacteristicTypes.BWORKOUT, BWorkoutStatusCodec.encodeGetRsp(status instanceof WorkoutStatus
                        ? (WorkoutStatus) status : new BWorkoutStatusCodec.BWorkoutStatusImpl(WorkoutFiles.latest(device), WorkoutState.NONE, null, null)));
                break;
            case WorkoutOpCode.SET_WORKOUT_STATUS: {
                int workoutNum = r.readUnsignedShort();
                WorkoutState state = WorkoutState.fromCode(r.readUnsignedByte());
                if (state != null) device.settings.put(STATUS, new BWorkoutStatusCodec.BWorkoutStatusImpl(workoutNum, state, null, null));
                device.send(CharacteristicTypes.BWORKOUT, new byte[]{WorkoutOpCode.SET_WORKOUT_STATUS, (byte) (state != null ? 0 : 1)});
                break;
            }
            case WorkoutOpCode.SET_DISPLAY_VALUES:
            case WorkoutOpCode.SET_DISPLAY_VALUES_LAST:
                displayValues.add(r, op == WorkoutOpCode.SET_DISPLAY_VALUES_LAST);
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
