// Stand-in for the device's side of the share characteristic: keeps the nearby riders' names it is sent and echoes riders and deleted share sites.
package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;
import app.log.Log2;

import ble.sharesite.DeleteShareSitePacket;
import ble.sharesite.SetRiderLocationPacket;
import ble.sharesite.SetRiderNamePacket;
import ble.sharesite.SharePacket;

/**
 * Stand-in for the device's side of the share characteristic: the names of the nearby riders that
 * the app sends are kept in the stand-in's settings under "rider &lt;id&gt;" (an empty name, which
 * the app sends to clear a rider or all of them, id 65535, removes them), and every rider's name
 * or place and every share site that the app deletes is echoed, as request and reply share their
 * form.
 */
class ShareAnswer implements StandInDevice.Answer {

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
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
