// Stand-in for the dm7 ZBarScannerView: shows the camera preview and decodes its frames with ZXing; the camera itself is the device's.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    public interface ResultHandler {
        /** A code was read. */
        void handleResult(Result rawResult);
    }

    private static final String TAG = "ZBarScannerView";

    private final SurfaceView preview;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QRCODE);
    private ResultHandler resultHandler;
    private boolean autoFocus = true;
    private Camera camera;
    private boolean surfaceReady;

    public ZBarScannerView(Context context) {
        super(context);
        preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = new ArrayList<>(formats);
    }

    public void setResultHandler(ResultHandler handler) {
        resultHandler = handler;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /** Opens the camera and starts looking for codes; without a camera nothing is scanned. */
    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            // The camera is opened on the calling thread here, whereas the dm7 view opens it on a
            // background handler thread.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.w(TAG, "startCamera: no camera", e);
            camera = null;
        }
        if (camera != null && surfaceReady) {
            startPreview();
        }
    }

    /** Stops scanning and releases the camera. */
    public void stopCamera() {
        if (camera == null) {
            return;
        }
        try {
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopCamera", e);
        }
        camera.release();
        camera = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(preview.getHolder());
            if (autoFocus) {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.getSupportedFocusModes() != null
                        && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(parameters);
                }
            }
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "startPreview", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (camera == null || data == null) {
            return;
        }
        Camera.Size size = frameCamera.getParameters().getPreviewSize();
        final String text = decode(data, size.width, size.height);
        if (text == null) {
            frameCamera.setOneShotPreviewCallback(this);
            return;
        }
        // Once a code is read, no new one-shot callback is set, so frames go undecoded until
        // stopCamera and then startCamera run again; the dm7 view resumes through
        // resumeCameraPreview instead.
        final ResultHandler handler = resultHandler;
        mainHandler.post(() -> {
            if (handler != null) {
                // The format reported is the first one asked for, not the one the code was read
                // as; the dm7 view takes it from the symbol that ZBar decoded.
                handler.handleResult(new Result(text, formats.isEmpty() ? BarcodeFormat.QRCODE : formats.get(0)));
            }
        });
    }

    /** The text of a code in the luminance (Y) plane of a preview frame, or null. */
    String decode(byte[] yuv, int width, int height) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<com.google.zxing.BarcodeFormat> wanted = new ArrayList<>();
        for (BarcodeFormat format : formats) {
            wanted.add(format.toZxing());
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException | IllegalArgumentException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }
}
