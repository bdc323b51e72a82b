// Stand-in for the bike computer or watch that the app pairs with over Bluetooth LE (a device is not rebuilt): one device of each kind that -Dapp.device names.
package device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ble.queue.adapter.CharacteristicTypes;
import app.ble.queue.adapter.GattClient;
import app.ble.queue.adapter.GattClientListener;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltWorkoutControl;
import app.log.Log2;
import app.notif.codec.NotifReqCodec;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.ConfigPacket.OpCodes;
import app.sensor.model.DeviceType;
import app.workout.status.BWorkoutStatusCodec;
import app.workout.status.WorkoutPacket;
import app.workout.status.WorkoutPacket.WorkoutOpCode;

import bluetooth.emulator.BluetoothEmulatorDevice;

import com.ralrevio.crux.sensor.CruxWahooProductTypeApp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device that the app pairs with over Bluetooth LE (a bike computer, the mini or
 * the watch): a device is not rebuilt. It advertises one device of each kind that the app.device
 * setting names, accepts the connection, offers the vendor characteristics and the device
 * information and battery ones, keeps what the app writes and answers it through the Answer
 * registered for the characteristic. No device logic: it keeps the settings it is sent and
 * reports them back, with a firmware version, battery level and the workout status of the
 * files it holds.
 * <p>
 * Tests read what it was sent through {@link #get()}, {@link #sent(int)} and {@link #settings}.
 */
public class StandInDevice extends BluetoothEmulatorDevice {

    /** Setting that swaps the stand-in in: the kinds of device (e.g. 1,3), 1 bike computer, 2 mini, 3 watch, 4 with Wi-Fi. */
    public static final String SETTING = "app.device";

    /** Setting: the folder whose files the stand-in serves. */
    public static final String FILES_SETTING = "app.device.files";

    /** Key of the last firmware upgrade action that the app sent, in its settings. */
    public static final String UPGRADE_ACTION = "upgradeAction";

    /** What the stand-in does with one write of the app on a characteristic. */
    public interface Answer {
        void answer(@NonNull StandInDevice device, @NonNull byte[] request);
    }

    @NonNull
    private static final String TAG = "StandInDevice";

    @Nullable
    private static volatile StandInDevice current;

    /** The kinds named by the setting, a device of each (e.g. "1,3"), none when it names none. */
    public static int[] namedKinds() {
        String kinds = System.getProperty(SETTING, "");
        if (kinds.isEmpty()) return new int[0];
        return Arrays.stream(kinds.split(",")).mapToInt(kind -> {
            try {
                return Integer.parseInt(kind.trim());
            } catch (NumberFormatException e) {
                return 1;
            }
        }).toArray();
    }

    /** The stand-in that the app was given (the last, when the setting names several), or null when it names none. */
    @Nullable
    public static StandInDevice get() {
        return current;
    }

    @NonNull
    static StandInDevice create(int kind) {
        String name = CruxWahooProductTypeApp.getAppCodeName(kind) + " 5A1D00";
        DeviceType type = DeviceType.fromDeviceName(name);
        StandInDevice device = new StandInDevice(kind, name, type != null ? type : DeviceType.UNKNOWN);
        device.on(CharacteristicTypes.BFILE, new FileAnswer(device));
        device.on(CharacteristicTypes.BWORKOUT, new WorkoutFiles(device), WorkoutOpCode.WORKOUT_DATA_V1,
                WorkoutOpCode.WORKOUT_DATA_V2_REQ, WorkoutOpCode.WORKOUT_DATA_V2_REQ_LAST);
        device.on(CharacteristicTypes.BCFG, new RouteAnswer(device), OpCodes.ROUTE_INFO_REQ, OpCodes.ROUTE_INFO_REQ_LAST,
                OpCodes.GET_ROUTE_INFO_REQ, OpCodes.PLAN_ID_REQ, OpCodes.PLAN_ID_REQ_LAST, OpCodes.GET_PLAN_ID_REQ);
        device.on(CharacteristicTypes.BCFG, new MapAnswer(), OpCodes.GET_PARTITION_INFO_CFG, OpCodes.MAP_ACTION);
        current = device;
        return device;
    }

    @NonNull
    private final String name;

    /** The folder of files it serves, or null. */
    @Nullable
    public final File files;

    /** The settings it keeps, keyed by the app's own setting keys (DeviceSetting, ProfileField...). */
    @NonNull
    public final Map<Object, Object> settings = new ConcurrentHashMap<>();

    /** The phone's alerts that it was sent, decoded, in order (NotifAnswer). */
    @NonNull
    public final List<NotifReqCodec.ReqBase> alerts = new CopyOnWriteArrayList<>();

    /** Values of the readable characteristics. */
    @NonNull
    private final Map<Integer, byte[]> values = new ConcurrentHashMap<>();

    @NonNull
    private final Map<Integer, Answer> answers = new ConcurrentHashMap<>();

    /** Its Wi-Fi: the networks it holds and its joins. */
    @NonNull
    public final WifiAnswer wifi = new WifiAnswer(this);

    /** The sensors in its reach and its pairs. */
    @NonNull
    public final RemoteSensorAnswer remoteSensors = new RemoteSensorAnswer();

    @NonNull
    private final Map<Integer, List<byte[]>> sent = new ConcurrentHashMap<>();

    @Nullable
    private volatile StandInGattClient connection;

    private volatile boolean inReach = true;

    /** How often it reports its status again while a ride runs, as a recording device does (ms). */
    private static final long STATUS_REPORT_MS = 5000;

    @NonNull
    private final Handler timer = new Handler(Looper.getMainLooper());

    /** Reports the status it holds again while a ride runs, when connected; it stops when the ride ends. */
    @NonNull
    private final Runnable statusReport = new Runnable() {
        @Override
        public void run() {
            BoltWorkoutControl.WorkoutStatus status = runningRide();
            if (status == null) return;
            if (connection != null) send(CharacteristicTypes.BWORKOUT, BWorkoutStatusCodec.encodeGetRsp(status));
            timer.postDelayed(this, STATUS_REPORT_MS);
        }
    };

    private StandInDevice(int kind, @NonNull String name, @NonNull DeviceType type) {
        super(type);
        this.name = name;
        String folder = System.getProperty(FILES_SETTING, "");
        files = folder.isEmpty() ? null : new File(folder);
        on(CharacteristicTypes.BWIFI, wifi);

        // the version in the form the app reads: a family prefix (for the bike computers it checks), ROM, then the app's version code
        String firmware = (kind == 1 ? "WB" : kind == 4 ? "WR" : "") + "15-3000";
        String serial = "SN5A1D0" + kind;
        values.put(CharacteristicTypes.MANUF_NAME, bytes("Stand-in"));
        values.put(CharacteristicTypes.MODEL_NUMBER, bytes(CruxWahooProductTypeApp.getAppCodeName(kind)));
        values.put(CharacteristicTypes.SN, bytes(serial));
        values.put(CharacteristicTypes.HW_REV, bytes("1"));
        values.put(CharacteristicTypes.FW_REV, bytes(firmware));
        values.put(CharacteristicTypes.SW_REV, bytes(firmware));
        values.put(CharacteristicTypes.BATT_LEV, new byte[]{80});
        settings.put(DeviceSetting.BOLTAPP_VERSION, firmware);
        settings.put(DeviceSetting.SERIAL_NUMBER, serial);
        settings.put(DeviceSetting.BOLT_BATTERY, 80);

        on(CharacteristicTypes.BCFG, new ConfigAnswer(this));
        on(CharacteristicTypes.BWORKOUT, new WorkoutAnswer(this));
        on(CharacteristicTypes.BSENSOR, new SensorAnswer());
        on(CharacteristicTypes.BNOTIF, new NotifAnswer(this));
        on(CharacteristicTypes.BSHARE, new ShareAnswer());
    }

    @NonNull
    private static byte[] bytes(@NonNull String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Makes answer handle what the app writes on the characteristic. */
    public void on(int characteristic, @NonNull Answer answer) {
        answers.put(characteristic, answer);
    }

    /**
     * Makes answer handle what the app writes on the characteristic with one of the op codes (its
     * first byte); other writes go to the answer registered before.
     */
    void on(int characteristic, @NonNull Answer answer, int... opCodes) {
        Answer other = answers.get(characteristic);
        on(characteristic, (device, request) -> {
            for (int op : opCodes) {
                if (request.length > 0 && (request[0] & 0xFF) == op) {
                    answer.answer(device, request);
                    return;
                }
            }
            if (other != null) other.answer(device, request);
        });
    }

    /** The characteristics it offers. */
    @NonNull
    Set<Integer> characteristics() {
        Set<Integer> handles = new HashSet<>(values.keySet());
        handles.addAll(Arrays.asList(CharacteristicTypes.BWIFI, CharacteristicTypes.BCFG, CharacteristicTypes.BSHARE,
                CharacteristicTypes.BWORKOUT, CharacteristicTypes.BNOTIF, CharacteristicTypes.BSENSOR,
                CharacteristicTypes.BFILE));
        return handles;
    }

    @Nullable
    byte[] read(int characteristic) {
        return values.get(characteristic);
    }

    /** What the app wrote on the characteristic, in order. */
    @NonNull
    public List<byte[]> sent(int characteristic) {
        List<byte[]> list = sent.get(characteristic);
        return list != null ? new ArrayList<>(list) : new ArrayList<>();
    }

    /**
     * Its rider starts, pauses or ends a ride: it holds the status and reports it, and again every
     * few seconds while the ride runs. The ride started is the one after the workouts it holds
     * (WorkoutFiles) and keeps its number to its end; once ended, its latest is again the latest
     * that it holds, as it writes no file.
     */
    public void ride(@NonNull BoltWorkoutControl.WorkoutState state) {
        BoltWorkoutControl.WorkoutStatus held = runningRide();
        int workoutNum = held != null && state != BoltWorkoutControl.WorkoutState.NONE ? held.getWorkoutNum()
                : WorkoutFiles.latest(this) + (state != BoltWorkoutControl.WorkoutState.NONE ? 1 : 0);
        BoltWorkoutControl.WorkoutStatus status = new BWorkoutStatusCodec.BWorkoutStatusImpl(workoutNum, state, null, null);
        settings.put(WorkoutAnswer.STATUS, status);
        send(CharacteristicTypes.BWORKOUT, BWorkoutStatusCodec.encodeGetRsp(status));
        timer.removeCallbacks(statusReport);
        if (state != BoltWorkoutControl.WorkoutState.NONE) timer.postDelayed(statusReport, STATUS_REPORT_MS);
    }

    /** The status it holds while its rider's ride runs, else null. */
    @Nullable
    private BoltWorkoutControl.WorkoutStatus runningRide() {
        Object held = settings.get(WorkoutAnswer.STATUS);
        return held instanceof BoltWorkoutControl.WorkoutStatus
                && ((BoltWorkoutControl.WorkoutStatus) held).getState() != BoltWorkoutControl.WorkoutState.NONE
                ? (BoltWorkoutControl.WorkoutStatus) held : null;
    }

    /** Its rider presses a workout button (0 start, 1 lap, 2 pause, 3 resume, 4 stop): it tells the app. */
    public void press(int event) {
        send(CharacteristicTypes.BWORKOUT, new byte[]{(byte) WorkoutPacket.WorkoutOpCode.REMOTE_WORKOUT_CMD_EVENT, (byte) event});
    }

    /** Its rider rides out of the phone's reach: the link drops, and no connection is made. */
    public void goOutOfReach() {
        inReach = false;
        StandInGattClient c = connection;
        if (c != null) c.disconnect();
    }

    /** Its rider rides back into the phone's reach: the phone's next try connects. */
    public void comeBackIntoReach() {
        inReach = true;
    }

    /** Whether the app is connected to it. */
    public boolean hasConnection() {
        return connection != null;
    }

    /** The largest packet that the connection carries. */
    int packetSize() {
        StandInGattClient c = connection;
        return c != null ? c.getMaxPacketSize() : 20;
    }

    /** Sends bytes to the app on the characteristic, as a notification. */
    public void send(int characteristic, @NonNull byte[] bytes) {
        StandInGattClient c = connection;
        if (c != null) {
            c.notify(characteristic, bytes);
        } else {
            Log2.warn(TAG, "send not connected", CharacteristicTypes.toName(characteristic));
        }
    }

    /** Tells the app the value it holds for a setting, as the device does when one changes on it. */
    public void report(@NonNull DeviceSetting setting) {
        Object value = settings.get(setting);
        if (value != null) send(CharacteristicTypes.BCFG, BoltCfgPacket.encode(setting, value));
    }

    /** The bytes of a file in the folder it serves, or null. */
    @Nullable
    public byte[] file(@NonNull String path) {
        if (files == null) return null;
        try {
            return Files.readAllBytes(new File(files, path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    void onWrite(int characteristic, @NonNull byte[] bytes) {
        sent.computeIfAbsent(characteristic, k -> new CopyOnWriteArrayList<>()).add(bytes);
        Answer answer = answers.get(characteristic);
        if (answer != null) {
            answer.answer(this, bytes);
        } else {
            Log2.warn(TAG, "onWrite no answer", CharacteristicTypes.toName(characteristic));
        }
    }

    synchronized void onConnection(@NonNull StandInGattClient client) {
        connection = client;
    }

    synchronized void onClosed(@NonNull StandInGattClient client) {
        if (connection == client) connection = null;
    }

    @NonNull
    @Override
    public String getName() {
        return name;
    }

    @Nullable
    @Override
    public GattClient createConnection(@NonNull Context context, @NonNull Handler handler,
                                       @NonNull GattClientListener listener, @NonNull String tag) {
        return inReach ? new StandInGattClient(this, handler, listener) : null;
    }

    @NonNull
    @Override
    public String toString() {
        return "StandInDevice [" + name + "]";
    }
}
