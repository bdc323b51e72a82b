// Replacement server: the cloud's all-day (24/7) files of the users and the day summaries made from them.
package server;

import com.garmin.fit.Decode;
import com.garmin.fit.FitRuntimeException;
import com.garmin.fit.MesgBroadcaster;
import com.garmin.fit.MonitoringMesg;
import com.garmin.fit.MonitoringMesgListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ReplacementServer.Request;
import server.ReplacementServer.Response;

import static server.ReplacementServer.put;

/**
 * The all-day FIT files that the users' apps upload (POST user_daily_files: a data URI, its file
 * name and its day code), kept in the files folder (a file that is not a whole FIT file is
 * refused), and the day summaries made from them (GET user_daily_summaries?after=): for each day,
 * the out-of-workout totals of the files' monitoring messages, whose running totals per activity
 * type count by their increases (active time, distance, calories, and strides: the cycles of
 * walking and running), and the seconds into the day (reckoned in UTC) of the last one. The FIT
 * files are read with the FIT SDK.
 */
final class DailyFiles {

    private static final long DAY_MS = 24L * 3600 * 1000;

    private final ReplacementServer server;

    /** The days of each user's files: the summary's id, the day's files and when they last changed. */
    private final Map<Integer, Map<Integer, JSONObject>> days = new HashMap<>();

    DailyFiles(ReplacementServer server) {
        this.server = server;
    }

    Response upload(int userId, int fileId, JSONObject fields) throws IOException {
        String data = fields.optString("file", "");
        int dayCode = fields.optInt("day_code", -1);
        if (!data.contains("base64,") || dayCode < 0) return Response.error(422, "a file and its day code are needed");
        String name = "user_daily_files/" + fileId + "/" + new File(fields.optString("filename", "daily.fit")).getName();
        byte[] bytes = Base64.getDecoder().decode(data.substring(data.indexOf("base64,") + "base64,".length()));
        try {
            if (!new Decode().checkFileIntegrity(new ByteArrayInputStream(bytes))) throw new FitRuntimeException("bad CRC");
        } catch (FitRuntimeException e) {
            return Response.error(422, "not a FIT file: " + e.getMessage());
        }
        ReplacementServer.writeFile(server.fileFor("files.fitcloud.example", "/" + name), bytes);
        JSONObject day = days.computeIfAbsent(userId, k -> new LinkedHashMap<>()).get(dayCode);
        if (day == null) {
            day = put(new JSONObject(), "id", fileId);
            put(day, "files", new JSONArray());
            days.get(userId).put(dayCode, day);
        }
        day.optJSONArray("files").put(name);
        put(day, "updated_at", CloudApi.formatTime(System.currentTimeMillis()));
        JSONObject file = put(new JSONObject(), "id", fileId);
        put(file, "day_code", dayCode);
        return Response.json(200, put(file, "file", put(new JSONObject(), "url", "https://files.fitcloud.example/" + name)));
    }

    Response summaries(int userId, Request request) throws IOException {
        long after = CloudApi.parseTime(request.query.get("after"));
        JSONArray answer = new JSONArray();
        for (Map.Entry<Integer, JSONObject> entry : days.getOrDefault(userId, new HashMap<>()).entrySet()) {
            JSONObject day = entry.getValue();
            if (CloudApi.parseTime(day.optString("updated_at")) > after) answer.put(summary(entry.getKey(), day));
        }
        return Response.json(200, answer);
    }

    private JSONObject summary(int dayCode, JSONObject day) throws IOException {
        double[] totals = new double[4];
        long[] lastMs = {dayCode * DAY_MS};
        JSONArray files = day.optJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            Map<Integer, double[]> previous = new HashMap<>();
            List<MonitoringMesg> mesgs = new ArrayList<>();
            Decode decode = new Decode();
            MesgBroadcaster broadcaster = new MesgBroadcaster(decode);
            broadcaster.addListener((MonitoringMesgListener) mesgs::add);
            byte[] bytes = Files.readAllBytes(server.fileFor("files.fitcloud.example", "/" + files.optString(i)).toPath());
            decode.read(new ByteArrayInputStream(bytes), broadcaster, broadcaster);
            for (MonitoringMesg m : mesgs) {
                if (m.getTimestamp() == null) continue;
                int type = m.getActivityType() != null ? m.getActivityType().getValue() : -1;
                boolean steps = type == 1 || type == 6;
                double[] running = {value(m.getActiveTime()) * 1000, value(m.getDistance()), value(m.getCalories()),
                        steps ? value(m.getCycles()) : 0};
                double[] before = previous.getOrDefault(type, new double[4]);
                previous.put(type, running);
                for (int k = 0; k < running.length; k++) {
                    totals[k] += running[k] >= before[k] ? running[k] - before[k] : running[k];
                }
                lastMs[0] = Math.max(lastMs[0], m.getTimestamp().getDate().getTime());
            }
        }
        JSONObject summary = put(new JSONObject(), "id", day.optInt("id"));
        put(summary, "day_code", dayCode);
        put(summary, "end_sec_into_day", (int) Math.min(DAY_MS - 1, lastMs[0] - dayCode * DAY_MS) / 1000);
        put(summary, "out_of_workout_duration_ms", totals[0]);
        put(summary, "out_of_workout_distance_m", totals[1]);
        put(summary, "out_of_workout_calories", totals[2]);
        put(summary, "out_of_workout_strides", totals[3]);
        put(summary, "updated_at", day.optString("updated_at"));
        return summary;
    }

    private static double value(Number n) {
        return n != null ? n.doubleValue() : 0;
    }
}
