// Stand-in for the device's side of the share characteristic: keeps the nearby riders' names and share-site sign-ins it is sent, echoes riders and deleted share sites.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.bolt.transfer.BoltDeviceService.MessageResult;
import app.codec.ByteReader;
import app.log.Log2;
import app.transport.blob.Blob;
import app.transport.blob.BlobUtils;
import app.util2.SafeList;

import ble.sharesite.DeleteShareSitePacket;
import ble.sharesite.ShareAuthDataPacket;
import ble.sharesite.SetRiderLocationPacket;
import ble.sharesite.SetRiderNamePacket;
import ble.sharesite.SharePacket;

import java.util.Arrays;

/**
 * Stand-in for the device's side of the share characteristic: the names of the nearby riders that
 * the app sends are kept in the stand-in's settings under "rider &lt;id&gt;" (an empty name, which
 * the app sends to clear a rider or all of them, id 65535, removes them), and every rider's name
 * or place and every share site that the app deletes is echoed, as request and reply share their
 * form. A share site's sign-in, sent in parts, is kept under "auth &lt;site&gt;" (its strings) and
 * acknowledged.
 */
class ShareAnswer implements StandInDevice.Answer {

    @NonNull
    private final SafeList<ShareAuthDataPacket.ShareAuthDataPart> authParts = new SafeList<>();

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        if (request.length > 0 && request[0] == SharePacket.OpCode.AUTH_DATA.getValue()) {
            ByteReader r = new ByteReader(request);
            r.readUnsignedByte();
            ShareAuthDataPacket.ShareAuthDataPart part = ShareAuthDataPacket.decodeReqPart(r);
            if (part == null) return;
            authParts.add(part);
            if (!part.isLast()) return;
            Blob blob = BlobUtils.decodeBlobFromPackets(authParts);
            int count = authParts.size();
            authParts.clear();
            ShareAuthDataPacket.ShareAuthDataRequest auth = blob != null ? ShareAuthDataPacket.decodeReq(blob) : null;
            if (auth != null) {
                String[] strings = new String[auth.getPartCount()];
                for (int i = 0; i < strings.length; i++) strings[i] = auth.getPart(i);
                device.settings.put("auth " + auth.getSiteType(), Arrays.asList(strings));
            }
            device.send(CharacteristicTypes.BSHARE, ShareAuthDataPacket.encodeRsp(part.getSiteType(), count,
                    auth != null ? MessageResult.OK : MessageResult.DECODING_ERROR));
            return;
        }
        SharePacket packet = SharePacket.decodePacket(new ByteReader(request));
        if (packet instanceof SetRiderNamePacket) {
            SetRiderNamePacket rider = (SetRiderNamePacket) packet;
            if (!rider.getName().isEmpty()) {
                device.settings.put("rider " + rider.getRiderId(), rider.getName());
            } else if (rider.getRiderId() == 0xFFFF) {
                device.settings.keySet().removeIf(key -> String.valueOf(key).startsWith("rider "));
            } else {
                device.settings.remove("rider " + rider.getRiderId());
            }
        }
        if (packet instanceof SetRiderNamePacket || packet instanceof SetRiderLocationPacket
                || packet instanceof DeleteShareSitePacket) {
            device.send(CharacteristicTypes.BSHARE, request);
        } else {
            Log2.warn("StandInDevice-Share", "answer not answered", packet);
        }
    }
}
