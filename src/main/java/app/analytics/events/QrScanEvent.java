/*
 * Builds a QR-scan event that records the success flag under a general key and under keys narrowed
 * by barcode type. One constructor adds transport, and the other records connection success
 * instead.
 */
package app.analytics.events;

import androidx.annotation.NonNull;

public class QrScanEvent extends StdAnalyticsEvent {

    public QrScanEvent(boolean success, boolean isOnboardingBarcode, @NonNull String transport) {
        super(1, "QrScan");

        String  qrType = (isOnboardingBarcode ? "Onboarding" : "BCScan");

        // For success true, a non-onboarding code and transport "BLE", the keys are
        // "QR-Scan-Valid", "QR-Scan-BCScan-Valid" and "QR-Scan-BCScan-BLE-Valid".
        putProperty("QR-Scan-Valid", success);
        putProperty("QR-Scan-" + qrType + "-Valid", success);
        putProperty("QR-Scan-" + qrType + "-" + transport + "-Valid", success);
    }

    public QrScanEvent(boolean success, boolean isOnboardingBarcode) {
        super(1, "QrScan");

        String  qrType = (isOnboardingBarcode ? "Onboarding" : "BCScan");

        putProperty("QR-Connection-Success", success);
        putProperty("QR-Connection-" + qrType + "-Success", success);
    }

}
