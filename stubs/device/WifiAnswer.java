package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.log.Log2;

import wifi.protocol.WifiPacket.Opcode;
import wifi.protocol.WifiStatusPacket.WifiStatusResponse;

/**
 * Stand-in for the device's side of the Wi-Fi characteristic: the app's status request is
 * answered with the Wi-Fi state kept under {@link StandInDevice#WIFI} (true: allowed and looking
 * for its networks; off when never set), in the app's own wire form. No device logic.
 */
class WifiAnswer implements StandInDevice.Answer {

    @NonNull
    private static final String TAG = "StandInDevice-Wifi";

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        int op = request.length > 0 ? request[0] & 0xFF : -1;
        if (op == Opcode.WIFI_STATE.getCode()) {
            boolean on = Boolean.TRUE.equals(device.settings.get(StandInDevice.WIFI));
            device.send(CharacteristicTypes.BWIFI, new WifiStatusResponse(on, 0, 0, on, 0).encodeRsp());
        } else {
            Log2.warn(TAG, "answer not answered", op);
        }
    }
}
