// Stand-in for the device's side of the configuration characteristic: keeps the settings, pages and POIs it is sent and answers reads from them.
package device;

import androidx.annotation.NonNull;

import app.bolt.transfer.BoltDeviceApi.BikeSetting;
import app.bolt.transfer.BoltDeviceApi.DeviceSetting;
import app.bolt.transfer.BoltDeviceApi.ProfileField;
import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;
import app.log.Log2;
import app.protocol.config.BoltCfgPacket;
import app.protocol.config.CompCfgPacket;
import app.protocol.config.ConfigPacket;
import app.protocol.config.ConfigPacket.OpCodes;
import app.protocol.config.CruxBoltPrefsCodec;
import app.protocol.config.DisplayCfgCodec;
import app.protocol.config.GetAppCfgPacketV2;
import app.protocol.config.GetPoisPacketV2;
import app.protocol.config.SensorCfgPacket;
import app.protocol.config.UpgradeActionPacket;

import com.ralrevio.crux.codecs.bolt.CruxBoltUpgradeAction;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPoi;
import com.ralrevio.crux.product_specific.bolt.CruxBoltPrefs;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the device's side of the configuration characteristic. A setting request that
 * carries a value sets it, and every setting request is answered with the value kept, in the app's
 * own wire form (request and answer share it); a setting never set is not answered. A firmware
 * upgrade action is kept under {@link StandInDevice#UPGRADE_ACTION} and acknowledged; once told to
 * install the package pushed to it, it reports the version that the package names. The app's
 * preferences, sent in parts, are kept whole under {@link #PREFS} and setting by setting (KeptPrefs),
 * and acknowledged; so are the data pages sent on their own (DISPLAY_CFG). A read of the whole
 * preferences is answered with the settings kept, one of the pages with the pages kept, and one of
 * the POIs with those kept that changed after the time the app gives (none at first): the
 * preferences in parts, as the app sends them, then the response.
 */
class ConfigAnswer implements StandInDevice.Answer {

    /** Key of the app's preferences (a CruxBoltPrefs encoding) in the stand-in's settings. */
    static final String PREFS = "prefs";

    @NonNull
    private static final String TAG = "StandInDevice-Config";

    @NonNull
    private final BlobAnswer prefs;

    @NonNull
    private final BlobAnswer pages;

    ConfigAnswer(@NonNull StandInDevice device) {
        prefs = new BlobAnswer(device, CharacteristicTypes.BCFG, OpCodes.SEND_CRUX_BOLT_PREFS_V2_RSP, PREFS,
                data -> KeptPrefs.keep(device, data));
        pages = new BlobAnswer(device, CharacteristicTypes.BCFG, OpCodes.SEND_DISPLAY_CFG_RSP, DeviceSetting.DISPLAY_CFG);
    }

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        switch (op) {
            case OpCodes.COMP_CFG_V1: {
                CompCfgPacket p = (CompCfgPacket) ConfigPacket.decode(new ByteReader(request));
                if (p == null) break;
                ProfileField key = p.getKey();
                Object value = keep(device, key, p.getValue());
                if (value != null) reply(device, CompCfgPacket.encode(key, value, p.getExtra()));
                return;
            }
            case OpCodes.BOLT_CFG_V1: {
                BoltCfgPacket p = (BoltCfgPacket) ConfigPacket.decode(new ByteReader(request));
                if (p == null) break;
                DeviceSetting key = p.getCode();
                Object value = keep(device, key, p.getValue());
                if (value != null) reply(device, BoltCfgPacket.encode(key, value));
                return;
            }
            case OpCodes.SENSOR_CFG_V1: {
                SensorCfgPacket p = (SensorCfgPacket) ConfigPacket.decode(new ByteReader(request));
                if (p == null) break;
                BikeSetting setting = p.getSensorCfgCode();
                Object value = keep(device, p.getSeq() + ":" + setting, p.getValue());
                if (value != null) reply(device, SensorCfgPacket.encodeCfgPacket(setting, p.getSeq(), value));
                return;
            }
            case OpCodes.SEND_UPGRADE_ACTION: {
                int action = UpgradeActionPacket.decodeReq(r).getUpgradeAction();
                device.settings.put(StandInDevice.UPGRADE_ACTION, action);
                reply(device, UpgradeActionPacket.encodeRsp(action, true));
                // told to install the package pushed to it: it runs, and reports, the version that the package's version.json names
                byte[] installed = action == CruxBoltUpgradeAction.INSTALL ? device.file("fwu/version.json") : null;
                try {
                    if (installed != null) {
                        device.settings.put(DeviceSetting.BOLTAPP_VERSION, new JSONObject(new String(installed, StandardCharsets.UTF_8)).getString("version"));
                        device.report(DeviceSetting.BOLTAPP_VERSION);
                    }
                } catch (JSONException e) {
                    Log2.warn(TAG, "answer install no version", e);
                }
                return;
            }
            case OpCodes.GET_SENSOR_CFG_V2:
                PrefsAnswer.answerGet(device, r);
                return;
            case OpCodes.SEND_CRUX_BOLT_PREFS_V2:
            case OpCodes.SEND_CRUX_BOLT_PREFS_V2_LAST:
                prefs.add(r, op == OpCodes.SEND_CRUX_BOLT_PREFS_V2_LAST);
                if (op == OpCodes.SEND_CRUX_BOLT_PREFS_V2_LAST) PrefsAnswer.keep(device, (byte[]) device.settings.get(PREFS));
                return;
            case OpCodes.SEND_DISPLAY_CFG_REQ_V1:
            case OpCodes.SEND_DISPLAY_CFG_REQ_V1_LAST:
                pages.add(r, op == OpCodes.SEND_DISPLAY_CFG_REQ_V1_LAST);
                return;
            case OpCodes.GET_APP_CFG_V2: {
                int id = r.readUnsignedByte();
                sendPrefs(device, id, KeptPrefs.held(device));
                reply(device, GetAppCfgPacketV2.encodeRsp(id, true));
                return;
            }
            case OpCodes.GET_DISPLAY_CFG: {
                int id = r.readUnsignedByte();
                byte[] kept = (byte[]) device.settings.get(DeviceSetting.DISPLAY_CFG);
                // none kept yet: it has no pages to send
                if (kept == null) return;
                for (byte[] part : DisplayCfgCodec.encodeSendPacket(id, kept, device.packetSize())) reply(device, part);
                return;
            }
            case OpCodes.GET_POIS_V2: {
                GetPoisPacketV2.GetPoisReq req = GetPoisPacketV2.decodeReq(r);
                if (req == null) break;
                CruxBoltPrefs changed = new CruxBoltPrefs();
                long updateTimeMs = req.getUpdateTimeMs();
                for (Object kept : device.settings.values()) {
                    if (kept instanceof CruxBoltPoi && ((CruxBoltPoi) kept).getUpdateTimeMs() > req.getUpdateTimeMs()) {
                        changed.registerPoi((CruxBoltPoi) kept);
                        updateTimeMs = Math.max(updateTimeMs, ((CruxBoltPoi) kept).getUpdateTimeMs());
                    }
                }
                sendPrefs(device, req.getRequestId(), changed);
                reply(device, GetPoisPacketV2.encodeRsp(req.getRequestId(), updateTimeMs, true));
                return;
            }
        }
        Log2.warn(TAG, "answer not answered", OpCodes.codeName(op), Arrays.toString(request));
    }

    private static Object keep(@NonNull StandInDevice device, @NonNull Object key, Object value) {
        if (value != null) device.settings.put(key, value);
        return device.settings.get(key);
    }

    private static void reply(@NonNull StandInDevice device, @NonNull byte[] bytes) {
        device.send(CharacteristicTypes.BCFG, bytes);
    }

    /** Sends preferences in parts, as the app sends them, under the request's id. */
    private static void sendPrefs(@NonNull StandInDevice device, int id, @NonNull CruxBoltPrefs prefs) {
        for (byte[] part : CruxBoltPrefsCodec.encodePrefsParts(id, prefs, device.packetSize())) reply(device, part);
    }
}
