package device;

import androidx.annotation.NonNull;

import app.ble.queue.adapter.CharacteristicTypes;
import app.codec.ByteReader;

import wifi.protocol.AllowWifiPacket;
import wifi.protocol.WifiPacket.Opcode;
import wifi.protocol.WifiStatusPacket.WifiStatusResponse;

/**
 * Stand-in for the device's side of the Wi-Fi characteristic: it keeps whether the app allows
 * Wi-Fi (allowed until told otherwise, under {@link #ALLOWED} in the stand-in's settings), echoes
 * that, and reports it in its status, not connected and, while allowed, looking for its networks (the
 * status bit that the app reads as allowed). No device logic.
 */
class WifiAnswer implements StandInDevice.Answer {

    /** Key of whether Wi-Fi is allowed in the stand-in's settings. */
    static final String ALLOWED = "wifi allowed";

    @Override
    public void answer(@NonNull StandInDevice device, @NonNull byte[] request) {
        ByteReader r = new ByteReader(request);
        int op = r.readUnsignedByte();
        if (op == Opcode.ALLOW.getCode()) {
            device.settings.put(ALLOWED, r.readBoolean());
            device.send(CharacteristicTypes.BWIFI, AllowWifiPacket.encode(allowed(device)));
        }
        if (op == Opcode.ALLOW.getCode() || op == Opcode.WIFI_STATE.getCode()) {
            device.send(CharacteristicTypes.BWIFI, new WifiStatusResponse(allowed(device), 1, 0, allowed(device), 0).encodeRsp());
        }
    }

    private static boolean allowed(@NonNull StandInDevice device) {
        return !Boolean.FALSE.equals(device.settings.get(ALLOWED));
    }
}
