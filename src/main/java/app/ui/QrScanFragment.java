/*
 * Fragment that puts a ZBar camera scanner, limited to QR codes, into a frame inside its inflated
 * layout. The layout and frame ids come from arguments built by createArguments, each falling back
 * to a built-in default. The camera runs from onStart, once camera permission is granted, until
 * onStop. Each decoded code goes through the result handler to onQrScanned, a hook for subclasses
 * along with onCameraPermissionDenied. resetScan restarts the camera with the same QR-only
 * settings.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import com.ralrevio.boltcompanion.R;

import com.ralrevio.support.managers.PermissionRequest;
import com.ralrevio.support.managers.StdFragment;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import java.util.Collections;

public class QrScanFragment extends StdFragment {

    @NonNull
    private static final String TAG = "UIQrScanFragment";

    /**
     * Stores the ids under the same keys that getLayoutId and getFrameLayoutId read back.
     */
    public static
    @NonNull
    Bundle createArguments(@LayoutRes int layoutId, @IdRes int frameLayoutId) {
        final Bundle b = new Bundle();
        b.putInt("layoutId", layoutId);
        b.putInt("qrFrameLayoutId", frameLayoutId);
        return b;
    }

    @LayoutRes
    protected int getLayoutId() {
        final Bundle b = getArguments();
        if (b == null)
            return R.layout.ui_qr_scan_fragment;
        else {
            // -1 serves as the missing marker, so an absent key and an explicit -1 both select the
            // default layout.
            final int layoutId = b.getInt("layoutId", -1);
            return layoutId == -1 ? R.layout.ui_qr_scan_fragment : layoutId;
        }
    }

    @IdRes
    protected int getFrameLayoutId() {
        final Bundle b = getArguments();
        if (b == null)
            return R.id.ui_qrsf_frame;
        else {
            int frameLayoutId = b.getInt("qrFrameLayoutId", -1);
            return frameLayoutId == -1 ? R.id.ui_qrsf_frame : frameLayoutId;
        }
    }

    protected void onCameraPermissionDenied() {
        Log2.info(TAG, "onCameraPermissionDenied");
    }

    /**
     * The default only logs; subclasses override it to act on the scanned text, and decoder names
     * the scanning library.
     */
    protected void onQrScanned(@NonNull String qrCode, @NonNull String decoder) {
        Log2.errorArgs(TAG, "onQrScanned", qrCode);
    }

    /**
     * Null until onCreateView runs, which is why onStart, onStop and resetScan all check it first.
     */
    private ZBarScannerView scannerView;

    @NonNull
    private final ZBarScannerView.ResultHandler scanResultHandler = new ZBarScannerView.ResultHandler() {
        @Override
        public void handleResult(Result rawResult) {
            Log2.infoArgs(TAG, "<< ZBarScannerView handleResult", rawResult);

            // Results that arrive while the fragment has no live activity are dropped.
            final Activity activity = getLiveActivity();
            if (activity == null) {
                Log2.error(TAG, "handleResult no activity");
                return;
            }

            if (rawResult == null) {
                Log2.error(TAG, "handleResult no result");
                return;
            }

            final String qr = rawResult.getContents();
            // A fixed label naming the decoding library, passed along with every code.
            final String decoder = "me.dm7.barcodescanner.zbar-1.9.8";

            if (qr == null) {
                Log2.error(TAG, "handleResult no qr");
                return;
            }

            onQrScanned(qr, decoder);
        }
    };

    public QrScanFragment() {
    }

    protected void resetScan() {
        Log2.info(TAG, "resetScan");
        if (scannerView != null) {
            // Restart the scanner, QR codes only
            scannerView.stopCamera();
            scannerView.setFormats(Collections.singletonList(BarcodeFormat.QRCODE));
            scannerView.setResultHandler(scanResultHandler);
            scannerView.startCamera();
        }
    }

    @Override
    public @NonNull
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(getLayoutId(), container, false);

        // The layout must contain a FrameLayout with this id, otherwise the cast fails.
        final FrameLayout frame = (FrameLayout) findView(view, getFrameLayoutId());

        scannerView = new ZBarScannerView(getHostActivity());
        scannerView.setFormats(Collections.singletonList(BarcodeFormat.QRCODE));
        scannerView.setAutoFocus(true);
        scannerView.setResultHandler(scanResultHandler);

        frame.addView(scannerView);

        return view;
    }

    @Override
    public void onStart() {
        Log2.info(TAG, "onStart");
        super.onStart();
        if (scannerView != null) {
            // The camera starts only once the permission is granted; on refusal control passes to
            // the onCameraPermissionDenied hook.
            requestPermission2(new PermissionRequest(Manifest.permission.CAMERA) {
                @Override
                protected void onPermitted() {
                    scannerView.startCamera();
                }

                @Override
                protected void onNotPermitted() {
                    onCameraPermissionDenied();
                }
            });
        }
    }

    @Override
    public void onStop() {
        Log2.info(TAG, "onStop");
        // Releases the camera each time the fragment stops, matching the start in onStart.
        super.onStop();
        if (scannerView != null) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected @NonNull
    String getFragmentLogTag() {
        return TAG;
    }
}
