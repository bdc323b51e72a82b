package app.discovery;

import androidx.annotation.NonNull;

import app.sensor.model.ConnectionParams;

/**
 * Receives discovery events. Every event carries non-null ConnectionParams, and an RSSI change adds
 * the new signal strength.
 */
public interface DiscoveryCallback {

   void onDeviceFound(@NonNull ConnectionParams params);

   void onDeviceLost(@NonNull ConnectionParams params);

   void onDeviceRssiChanged(@NonNull ConnectionParams params, int rssi);
}
