// Stand-in for the device's workouts: the FIT files of the folder it serves, their numbers and values.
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

import com.garmin.fit.Mesg;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutData;
import com.ralrevio.crux.codecs.bolt.CruxBoltWorkoutDataReq;
import com.ralrevio.crux.fit.CruxFitFileData;
import com.ralrevio.crux.track.CruxAvgType;
import com.ralrevio.crux.track.CruxDataType;
import com.ralrevio.crux.track.CruxDefnValue;
import com.ralrevio.crux.workout.CruxWorkoutPeriodPeer;
import com.ralrevio.crux.workout.CruxWorkoutSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Stand-in for the device's workouts: they are the FIT files of the folder that the
 * app.device.files setting names, each named as the app names a workout's FIT file (start time,
 * device, workout number). The latest is the highest number, which its status reports; a request
 * for a workout's values (in either of the app's two forms) is answered with its start time, from
 * the name, and each other value that the project's FIT reading finds in its file. No device logic.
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

    /**
     * The values of a workout it holds, by data and avg type: its start time from its file's name,
     * the others from the workout period that the project's FIT reading gives of its file; null
     * where the file lacks one (a workout type that no session, sport or vendor id message gives is
     * only the reading's fallback, so it stays unanswered too).
     */
    @NonNull
    private static BiFunction<CruxDataType, CruxAvgType, Double> values(@NonNull StandInDevice device, int workoutNum) {
        FitFile fit = null;
        for (FitFile each : all(device)) {
            if (each.getWorkoutNum() == workoutNum) {
                fit = each;
                break;
            }
        }
        if (fit == null) return (type, avg) -> null;
        double start = fit.getTimestamp().getEpochMillis();
        List<Mesg> mesgs = CruxFitFileData.read(fit.getFile().getPath()).mesgs;
        CruxWorkoutPeriodPeer period = CruxWorkoutSummary.build(mesgs, null, null).workout;
        boolean typed = mesgs.stream().anyMatch(m -> m.getNum() == CruxFitFileData.MESG_SESSION
                || m.getNum() == CruxFitFileData.MESG_SPORT || m.getNum() == CruxFitFileData.MESG_VENDOR_ID);
        return (type, avg) -> {
            if (type == CruxDataType.TIME && avg == CruxAvgType.FIRST) return start;
            Float value = (period == null || (type == CruxDataType.WORKOUT_TYPE && !typed)) ? null : period.get(type, avg);
            return (value != null) ? Double.valueOf(value) : null;
        };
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
                        values(device, req.getWorkoutNum()).apply(req.getDataType(), req.getAvgType())));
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
            BiFunction<CruxDataType, CruxAvgType, Double> values = values(device, req.getWorkoutNum());
            data = CruxBoltWorkoutData.encode(req, req.getWorkoutNum(), (num, defn) -> {
                Double value = values.apply(defn.getCruxDataType(), defn.getCruxAvgType());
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
