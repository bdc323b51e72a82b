// Stand-in for the device's side of the route and plan requests: its current route or plan, once it holds the file the app pushes.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;
import app.config2.FileManager;
import app.protocol.config.ConfigPacket.OpCodes;
import app.route.RouteInfo;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.transport.blob.StdBlobReceiver;
import app.transport.blob.StdBlobResult;
import app.transport.blob.StdBlobStatus;

import com.ralrevio.crux.plan.CruxPlanId;
import com.ralrevio.crux.plan.CruxPlanManager.CruxPlanManagerSelectPlanResult;
import com.ralrevio.crux.route.CruxRouteId;

import java.io.File;

/**
 * Stand-in for the device's side of the route and plan requests on the configuration
 * characteristic. The route or plan it is sent becomes its current one, kept in the stand-in's
 * settings under {@link #ROUTE} and {@link #PLAN}, when it holds the route's or plan's file (files
 * the app pushed into its folder, named as the app names them); else it answers "not found", as
 * the app expects before it pushes the file. Clearing (no route or plan id) always succeeds. The
 * current route or plan is reported after each change and when asked. No device logic.
 */
class RouteAnswer implements StandInDevice.Answer {

    /** Keys of the current route info and plan id (in the app's encoding) in the stand-in's settings. */
    static final String ROUTE = "route";
    static final String PLAN = "plan";

    @NonNull
    private final StandInDevice device;

    RouteAnswer(@NonNull StandInDevice device) {
        this.device = device;
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        switch (op) {
            case OpCodes.ROUTE_INFO_REQ:
            case OpCodes.ROUTE_INFO_REQ_LAST:
                routes.addRawPacket(r, op == OpCodes.ROUTE_INFO_REQ_LAST);
                break;
            case OpCodes.PLAN_ID_REQ:
            case OpCodes.PLAN_ID_REQ_LAST:
                plans.addRawPacket(r, op == OpCodes.PLAN_ID_REQ_LAST);
                break;
            case OpCodes.GET_ROUTE_INFO_REQ:
                report(ROUTE, r.readUnsignedByte(), OpCodes.ROUTE_INFO_REQ, OpCodes.ROUTE_INFO_REQ_LAST);
                break;
            case OpCodes.GET_PLAN_ID_REQ:
                report(PLAN, r.readUnsignedByte(), OpCodes.PLAN_ID_REQ, OpCodes.PLAN_ID_REQ_LAST);
                break;
        }
    }

    /** Sends the current route or plan, when there is one. */
    private void report(@NonNull String key, int id, int part, int lastPart) {
        byte[] current = (byte[]) device.settings.get(key);
        if (current == null) return;
        for (byte[] packet : BlobUtils.encodeBytesToPackets(current, id, 0, part, lastPart, device.packetSize())) {
            device.send(CharacteristicTypes.BCFG, packet);
        }
    }

    private boolean holds(@NonNull CruxRouteId routeId) {
        for (File file : FileAnswer.filesIn(device.files)) {
            if (routeId.equals(CruxRouteId.fromFile(file))) return true;
        }
        return false;
    }

    private boolean holds(@NonNull CruxPlanId planId) {
        String name = FileManager.getInstance().getPlanFileName(planId);
        String folder = String.valueOf(planId.getCruxPlanProviderType());
        for (File file : FileAnswer.filesIn(device.files)) {
            if (file.getName().equals(name) && folder.equals(file.getParentFile().getName())) return true;
        }
        return false;
    }

    /** A change of route: kept, or answered "not found" (result 1). */
    @NonNull
    private final StdBlobReceiver routes = new Receiver(OpCodes.ROUTE_INFO_RSP, ROUTE, OpCodes.ROUTE_INFO_REQ, OpCodes.ROUTE_INFO_REQ_LAST) {
        @Override
        int result(@NonNull byte[] data) {
            RouteInfo info = RouteInfo.decode(new ByteReader(data));
            if (info == null) return -1;
            return info.getRouteId() == null || holds(info.getRouteId()) ? 0 : 1;
        }
    };

    /** A change of plan: kept, or answered PLAN_NOT_FOUND. */
    @NonNull
    private final StdBlobReceiver plans = new Receiver(OpCodes.PLAN_ID_RSP, PLAN, OpCodes.PLAN_ID_REQ, OpCodes.PLAN_ID_REQ_LAST) {
        @Override
        int result(@NonNull byte[] data) {
            if (data.length == 1 && data[0] == 0) return CruxPlanManagerSelectPlanResult.SUCCESS.getCode();
            CruxPlanId planId = CruxPlanId.decode(new ByteReader(data));
            if (planId == null) return -1;
            return (holds(planId) ? CruxPlanManagerSelectPlanResult.SUCCESS : CruxPlanManagerSelectPlanResult.PLAN_NOT_FOUND).getCode();
        }
    };

    private abstract class Receiver extends StdBlobReceiver {

        @NonNull
        private final String key;
        private final int part;
        private final int lastPart;
        private int changed = -1;

        Receiver(int response, @NonNull String key, int part, int lastPart) {
            super(response);
            this.key = key;
            this.part = part;
            this.lastPart = lastPart;
        }

        /** The result code for the request, 0 when it is kept, -1 when it can't be read. */
        abstract int result(@NonNull byte[] data);

        @NonNull
        @Override
        protected String getTag() {
            return "StandInDevice-" + key;
        }

        @NonNull
        @Override
        protected StdBlobResult onBlob(int id, int seq, @NonNull Blob blob) {
            int result = result(blob.getData());
            if (result < 0) return StdBlobResult.DECODING_ERROR;
            if (result == 0) {
                device.settings.put(key, blob.getData());
                changed = id;
            }
            return new StdBlobResult(StdBlobStatus.SUCCESS, new byte[]{(byte) result});
        }

        @Override
        protected void onResponse(@NonNull byte[] response) {
            device.send(CharacteristicTypes.BCFG, response);
            if (changed >= 0) report(key, changed, part, lastPart);
            changed = -1;
        }
    }
}
