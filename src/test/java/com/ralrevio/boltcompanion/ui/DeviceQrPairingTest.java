package com.ralrevio.boltcompanion.ui;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralrevio.boltcompanion.BCMainActivity;
import com.ralrevio.support.ui.PhoneHost;
import com.ralrevio.support.ui.UiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Arrays;

import device.StandInDevice;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/**
 * Pairing from the settings tab with the device stand-in, from the QR code that the device shows:
 * the device is connected and the settings tab shows its screen.
 */
@RunWith(PhoneHost.WithDevice.class)
public class DeviceQrPairingTest {

    @Test
    public void pairingFromTheQrCodeConnectsTheDevice() throws Exception {
        PhoneHost.start();
        BCMainActivity main = Robolectric.buildActivity(BCMainActivity.class).setup().get();
        BCQrScanActivity scan = DevicePairingTest.openPairing(main);

        // the camera sees the QR code of the device's name: one preview frame reaches the scanner
        ZBarScannerView scanner = UiTestSupport.find(scan.getWindow().getDecorView(), ZBarScannerView.class);
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        scanner.onPreviewFrame(frame(StandInDevice.get().getName(), size.width, size.height), camera);

        DevicePairingTest.assertShowsConnectedDevice(main, scan);
    }

    /** A preview frame (luminance plane, then chroma) showing the QR code of text. */
    public static byte[] frame(String text, int width, int height) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] yuv = new byte[width * height * 3 / 2];
        Arrays.fill(yuv, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                yuv[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return yuv;
    }
}
