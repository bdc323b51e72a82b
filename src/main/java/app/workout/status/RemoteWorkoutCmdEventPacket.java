/*
 * Represents a remote workout command event. decodeEvent reads the single event-type byte that
 * follows the REMOTE_WORKOUT_CMD_EVENT opcode and wraps it. toString renders that type through
 * BoltWorkoutControl.WorkoutEvent.describe.
 */
package app.workout.status;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.bolt.transfer.BoltWorkoutControl;
import app.codec.ByteReader;
import app.log.Log2;

public class RemoteWorkoutCmdEventPacket extends WorkoutPacket {

    private static final String TAG = "BRemoteWorkoutCmdEventPacket";

    private final int eventType;

    @Nullable
    public static RemoteWorkoutCmdEventPacket decodeEvent(@NonNull ByteReader reader) {
        // A failed read is logged and returns null, which WorkoutPacket.decode hands back to its
        // caller.
        try {
            int eventType = reader.readUnsignedByte();
            return new RemoteWorkoutCmdEventPacket(eventType);
        } catch (Exception e) {
            Log2.warn(TAG, "decodeEvent Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public RemoteWorkoutCmdEventPacket(int eventType) {
        super(232);
        this.eventType = eventType;
    }
    public int getEventType() {
        return eventType;
    }

    @Override
    public @NonNull String toString() {return "BRemoteWorkoutCmdEventPacket ["
            + BoltWorkoutControl.WorkoutEvent.describe(eventType) + "]";}

}
