package app.discovery;

import androidx.annotation.NonNull;

import app.sensor.model.ConnectionParams;

/**
 * Receives discovery events. Every event carries non-null ConnectionParams, and a scan error adds
 * a raw integer status.
 */
public interface DiscoveryCallback {

   void onDeviceFound(@NonNull ConnectionParams params);

   void onDeviceLost(@NonNull ConnectionParams params);

   void onScanError(@NonNull ConnectionParams params, int status);
}
