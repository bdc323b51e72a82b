// Stand-in for the device's workouts: the FIT files of the folder it serves, their numbers and start times.
package device;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;
import app.fit.session.FitFile;
import app.transport.blob.Blob;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.workout.status.WorkoutDataV1Codec;
import app.workout.status.WorkoutDataV2Codec;
import app.workout.status.WorkoutDataV2ReqCodec;
import app.workout.status.WorkoutPacket.WorkoutOpCode;

import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefnValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's workouts: they are the FIT files of the folder that the
 * app.device.files setting names, each named as the app names a workout's FIT file (start time,
 * device, workout number). The latest is the highest number, which its status reports; a request
 * for a workout's values (in either of the app's two forms) is answered with its start time, from
 * the name, and no other value. No device logic.
 */
class WorkoutFiles implements StandInDevice.Answer {

    @NonNull
    private final StandInDevice device;

    WorkoutFiles(@NonNull StandInDevice device) {
        this.device = device;
    }

    /** The FIT files that the stand-in holds. */
    @NonNull
    private static List<FitFile> all(@NonNull StandInDevice device) {
        List<FitFile> out = new ArrayList<>();
        for (File file : FileAnswer.filesIn(device.files)) {
            FitFile fit = FitFile.fromFile(file);
            if (fit != null) out.add(fit);
        }
        return out;
    }

    /** The number of its latest workout, 0 when it holds none. */
    static int latest(@NonNull StandInDevice device) {
        int latest = 0;
        for (FitFile fit : all(device)) {
            latest = Math.max(latest, fit.getWorkoutNum());
        }
        return latest;
    }

    /** The start time of a workout it holds, from its file's name, or null for other values. */
    @Nullable
    private static Double start(@NonNull StandInDevice device, int workoutNum, @NonNull CruxDataType type, @NonNull CruxAvgType avg) {
        if (type != CruxDataType.TIME || avg != CruxAvgType.FIRST) return null;
        for (FitFile fit : all(device)) {
            if (fit.getWorkoutNum() == workoutNum) return (double) fit.getTimestamp().getEpochMillis();
        }
        return null;
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        switch (op) {
            case WorkoutOpCode.WORKOUT_DATA_V1:
                WorkoutDataV1Codec.WorkoutDataV1Req req = WorkoutDataV1Codec.decodeReq(r);
                if (req == null) break;
                send(WorkoutDataV1Codec.encodeRsp(req.getWorkoutNum(), req.getDataType(), req.getAvgType(), req.getLapIndex(),
                        start(device, req.getWorkoutNum(), req.getDataType(), req.getAvgType())));
                break;
            case WorkoutOpCode.WORKOUT_DATA_V2_REQ:
            case WorkoutOpCode.WORKOUT_DATA_V2_REQ_LAST:
                requests.addRawPacket(r, op == WorkoutOpCode.WORKOUT_DATA_V2_REQ_LAST);
                break;
        }
    }

    private void send(@NonNull byte[] bytes) {
        device.send(CharacteristicTypes.BWORKOUT, bytes);
    }

    /** A request for a workout's values in the second form, sent in parts. */
    @NonNull
    private final StdBlobReceiver requests = new StdBlobReceiver(WorkoutOpCode.WORKOUT_DATA_V2_REQ_RSP) {

        @Nullable
        private byte[] data;

        private int dataId;

        @NonNull
        @Override
        protected String getTag() {
            return "StandInDevice-WorkoutData";
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            CruxBoltWorkoutDataReq req = WorkoutDataV2ReqCodec.decodeReq(blob.getData());
            if (req == null) return StdBlobResult.DECODING_ERROR;
            data = CruxBoltWorkoutData.encode(req, req.getWorkoutNum(), (num, defn) -> {
                Double value = start(device, num, defn.getCruxDataType(), defn.getCruxAvgType());
                return value != null ? new CruxDefnValue(defn, value.longValue(), 0, value) : new CruxDefnValue(defn, 4);
            });
            dataId = id;
            return StdBlobResult.SUCCESS;
        }

        @Override
        protected void onResponse(@NonNull byte[] response) {
            send(response);
            if (data != null) {
                for (byte[] part : WorkoutDataV2Codec.encodeReqParts(dataId, data, device.packetSize())) {
                    send(part);
                }
            }
            data = null;
        }
    };
}
