// Stand-in for the device's side of the map requests: its map version, its map tile packs (files of the folder it serves) and its storage.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltDeviceApi.MapTileState;
import app.bolt.transfer.BoltDeviceApi.PrideTecMessage;
import app.codec.ByteReader;
import app.config2.FileManager;
import app.http.HttpConnections;
import app.json.JsonHelper;
import app.json.FileUtils;
import app.log.Log2;
import app.protocol.config.ConfigPacket.OpCodes;
import app.protocol.config.MapActionCfgPacket;
import app.protocol.config.MapStatusCfgPacket;
import app.pridetec.PrideTec;
import app.pridetec.PrideTecFileDownloader;
import app.pridetec.TilePack;
import app.protocol.config.StorageInfoCfgPacket;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the device's side of the map requests on the configuration characteristic. Its map
 * tile packs are files of the folder that the app.device.files setting names, maps/&lt;map
 * version&gt;/&lt;pack id&gt;; it reports {@link #VERSION} as its map version, each pack it holds
 * as saved at its folder's version, and its storage as {@link #CAPACITY} bytes less its files. A
 * pack it is told to download is kept at its map version at once, and one it is told to delete is
 * removed (or counts as removed when it isn't held); a pack with sub-packs stands for those, as its
 * map index says (the replacement server's map file for its map version), and is reported with
 * them. No device logic.
 */
class MapAnswer implements StandInDevice.Answer {

    /** The map version it reports. */
    static final int VERSION = 2;

    /** The bytes its storage holds. */
    static final long CAPACITY = 4_000_000_000L;

    @NonNull
    private static final String TAG = "StandInDevice-Maps";

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        if (op == OpCodes.GET_PARTITION_INFO_CFG) {
            StorageInfoCfgPacket req = StorageInfoCfgPacket.decodeReq(r);
            if (req == null) return;
            long used = 0;
            for (File pack : FileAnswer.filesIn(device.files)) {
                used += pack.length();
            }
            send(device, StorageInfoCfgPacket.encodeRsp(req.getPartitionId(), CAPACITY - used, CAPACITY));
            return;
        }
        MapActionCfgPacket.MapActionCfgReq req = MapActionCfgPacket.decodeReq(r);
        if (req == null) return;
        int action = req.getRequestId();
        long packId = req.getTimeMs2();
        File maps = device.files != null ? new File(device.files, "maps") : null;
        switch (action) {
            case PrideTecMessage.GET_ALL_STATUSES:
                send(device, MapActionCfgPacket.encodeRsp(action, packId, true));
                for (File pack : FileAnswer.filesIn(maps)) {
                    status(device, Long.parseLong(pack.getName()), Integer.parseInt(pack.getParentFile().getName()), MapTileState.SAVED);
                }
                send(device, MapActionCfgPacket.encodeRsp(PrideTecMessage.FINISHED_GET_ALL_STATUSES, packId, true));
                break;
            case PrideTecMessage.DOWNLOAD:
            case PrideTecMessage.DELETE:
                boolean done = maps != null;
                List<Long> leaves = leaves(packId);
                for (long id : leaves) {
                    if (done) remove(maps, id);
                    boolean saved = done && action == PrideTecMessage.DOWNLOAD
                            && keep(new File(new File(maps, String.valueOf(VERSION)), String.valueOf(id)));
                    status(device, id, saved ? VERSION : 0, saved ? MapTileState.SAVED : MapTileState.NONE);
                }
                if (!leaves.contains(packId)) {
                    boolean saved = done && action == PrideTecMessage.DOWNLOAD;
                    status(device, packId, saved ? VERSION : 0, saved ? MapTileState.SAVED : MapTileState.NONE);
                }
                send(device, MapActionCfgPacket.encodeRsp(action, packId, done));
                break;
            case PrideTecMessage.MAP_PACK_VERSION:
                send(device, MapActionCfgPacket.encodeRsp(action, packId, VERSION));
                break;
            default:
                send(device, MapActionCfgPacket.encodeRsp(action, packId, true));
                break;
        }
    }

    private static void send(@NonNull StandInDevice device, @NonNull byte[] bytes) {
        device.send(CharacteristicTypes.BCFG, bytes);
    }

    private static void status(@NonNull StandInDevice device, long packId, int version, int state) {
        send(device, MapStatusCfgPacket.encode(packId, version, 0, (byte) state, null));
    }

    /**
     * The packs that a pack stands for: its packs without sub-packs, as the map index of its map
     * version says (the replacement server's map file, read with the app's own parser), or the
     * pack alone when the index doesn't name it.
     */
    @NonNull
    private static List<Long> leaves(long packId) {
        List<Long> out = new ArrayList<>();
        String url = PrideTecFileDownloader.BASE_URL + "/" + VERSION + "/" + FileManager.getInstance().getPrideTecFileName() + ".gz";
        try (InputStream in = new GZIPInputStream(HttpConnections.openConnection(new URL(url)).getInputStream())) {
            JSONObject json = JsonHelper.objectFromStream(in);
            TilePack pack = json != null ? PrideTec.fromJson(json, null).getPack(packId) : null;
            if (pack != null) {
                for (TilePack sub : pack.getSubPacksRecursive()) {
                    if (!sub.hasSubPacks()) out.add(sub.getId());
                }
            }
        } catch (IOException | JSONException e) {
            Log2.warn(TAG, "leaves no map index", url, e);
        }
        if (out.isEmpty()) out.add(packId);
        return out;
    }

    private static boolean keep(@NonNull File pack) {
        try {
            FileUtils.mkdirsForFile(pack);
            return pack.createNewFile() || pack.isFile();
        } catch (IOException e) {
            Log2.warn(TAG, "keep", pack, e);
            return false;
        }
    }

    /** Removes the pack from every version it is held at; true when it held the pack. */
    private static boolean remove(@NonNull File maps, long packId) {
        boolean held = false;
        for (File pack : FileAnswer.filesIn(maps)) {
            if (pack.getName().equals(String.valueOf(packId))) held |= pack.delete();
        }
        return held;
    }
}
