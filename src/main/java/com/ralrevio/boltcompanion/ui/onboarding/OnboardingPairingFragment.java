/*
 * Onboarding pairing screen built on QrScanFragment. It turns a scanned QR code into a device name
 * with getFullBtleNameFromQr, starts a pair query for that name and passes the name to the host
 * through startPairing. While the fragment is started it keeps device discovery running under the
 * wakeLock provider and listens for sensor availability changes. Once refreshData has been called
 * more than MAX_POLLS times without a QR, checkManualPairing is allowed to run; if exactly one
 * newly discovered sensor of the allowed type exists, it asks the host to open the single-device
 * screen. pollCount and qrDeviceId gate that fallback, and a denied camera permission sends the
 * host to the pairing fallback.
 */
package com.ralrevio.boltcompanion.ui.onboarding;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.support.managers.PermissionRequest;
import com.ralrevio.support.ui.common.UIButton;
import com.ralrevio.support.ui.common.UIItemHeaderIcon;
import com.ralrevio.support.ui.utils.web.UIBrowserActivity;

import java.util.ArrayList;

import app.analytics.events.QrScanEvent;
import app.analytics.events.StdAnalyticsManager;
import app.ui.QrScanFragment;
import app.sensor.std.BCSensorUtils;
import app.sensor.std.DelayProvider;
import app.sensor.std.SensorFinderQuery;
import app.sensor.std.SensorQuery;
import app.sensor.std.StdDiscoveryManager;
import app.sensor.std.StdSensor.StdSensorReceiver;
import app.sensor.std.StdSensorManager;
import app.sensor.std.StdSensorProfileManager;
import app.log.Log2;
import hardware.connector.DeviceConstants.DeviceType;

/**
 * Onboarding screen that pairs a device by scanning its QR code.
 */
public class OnboardingPairingFragment extends QrScanFragment {

    @NonNull
    private static final String TAG = "BCOnboardingPairingFragment";

    public interface Callbacks {

        void onLocationPermissionGranted();

        void openPairingFallback();

        void onNextClicked();

        void openSingleDeviceScreen();

        void startPairing(@NonNull String scannedID);
    }

    @NonNull
    public static OnboardingPairingFragment newInstance(boolean isOnboarding) {
        OnboardingPairingFragment fragment = new OnboardingPairingFragment();
        // The base arguments carry the layout and the QR frame id for QrScanFragment; the
        // onboarding flag is read back in onCreateView.
        Bundle args = QrScanFragment.createArguments(R.layout.bc_onboarding_pairing, R.id.bc_obse_qrframe);
        args.putBoolean("onboarding", isOnboarding);
        fragment.setArguments(args);
        return fragment;
    }

    // Set in onQrScanned, in non-null state the manual pairing is no longer required
    @Nullable
    private String qrDeviceId;

    /////////////////
    /// Delay Providers

    @NonNull
    private final DelayProvider wakeLock = new DelayProvider() {

        // The same provider instance is passed to startDiscovery in onStart and to stopDiscovery
        // in onStop, so each stop matches its start.
        @Override
        @Nullable
        public Long getDelaySeconds() {
            return null;
        }

        @NonNull
        @Override
        public String toString() {
            return "BCOnboardingPairingFragment-StdDiscoveryWakeLock";
        }
    };

    /**
     * Read from the arguments in onCreateView and used only in the QrScanEvent for a failed scan.
     */
    private boolean onboarding = false;

    /**
     * Counts refreshData calls made while no QR has been accepted. It becomes null once it goes
     * past MAX_POLLS, which stops the counting and unlocks checkManualPairing. Starting from 0,
     * the 31st call makes it 31, which is greater than 30, so it becomes null.
     */
    @Nullable
    private Integer pollCount = 0;
    private static final int MAX_POLLS = 30;

    @NonNull
    private Callbacks getHostListener() {
        Activity parent = getLiveActivity();
        // Any non-null activity is cast, so the host activity must implement Callbacks, or the
        // cast throws ClassCastException. Only a null activity reports an assertion and gets
        // do-nothing callbacks.
        if (parent != null) {
            return (Callbacks) parent;
        } else {
            Log2.reportAssertion("no activity");
            return new Callbacks() {
                @Override
                public void onLocationPermissionGranted() {}

                @Override
                public void openPairingFallback() {}

                @Override
                public void onNextClicked() {}

                @Override
                public void openSingleDeviceScreen() {}

                @Override
                public void startPairing(@NonNull String scannedID) {}
            };
        }
    }

    private void setHtmlText(@NonNull TextView fromView, @StringRes int textID) {
        Spanned htmlText = Html.fromHtml(getStringRes(textID));
        SpannableString ss = new SpannableString(htmlText);
        // LeadingMarginSpan.Standard(0, 30) indents the first line of each paragraph by 0 pixels
        // and every later line by 30, giving a hanging indent over the whole text.
        ss.setSpan(new LeadingMarginSpan.Standard(0, 30), 0, ss.length(), 0);
        fromView.setText(ss);
    }

    @Override
    protected void refreshData() {
        super.refreshData();

        // After a QR has been accepted, polling neither counts nor triggers the manual check.
        if (qrDeviceId == null) {
            // The null test must come first: incrementing a null Integer would unbox it and throw
            // NullPointerException once the countdown has ended.
            if (pollCount != null && ++pollCount > MAX_POLLS) {
                pollCount = null;
                // Runs once when the countdown ends; after that, checkManualPairing is reached
                // only through sensor availability changes.
                checkManualPairing();
            }
            Log2.v(TAG, "onPoll waiting on QR");
        }
    }

    @Override
    public void onCameraPermissionDenied() {
        getHostListener().openPairingFallback();
    }

    @Override
    public void onQrScanned(final @NonNull String qrData, final @NonNull String qrDecoderLibrarySimpleName) {
        qrDeviceId = BCSensorUtils.getFullBtleNameFromQr(qrData);
        // A null result leaves qrDeviceId null, so the countdown keeps going. The raw QR data and
        // the decoder name go to the error report and the analytics event, and then resetScan lets
        // the user scan again.
        if (qrDeviceId == null) {
            // Failed QR scan
            Log2.e(TAG, "onQrScanned invalid qr", qrData);
            showToast(R.string.Invalid_device_QR_code);

            String params = "= QR SCAN =\n\n" +
                    "failed qr:: " + qrData + "\n\n" +
                    "QR Library:: " +qrDecoderLibrarySimpleName + "\n\n" +
                    "Fragment:: " + TAG + "\n";

            StdAnalyticsManager.trackErrorWithReason(qrDecoderLibrarySimpleName + "-onQrScanned INVALID",
                    params);
            StdAnalyticsManager.trackEvent(new QrScanEvent(false, onboarding, qrDecoderLibrarySimpleName));

            super.resetScan();
            return;
        }

        Log2.i(TAG, "onQrScanned", qrData);

        // The pair query matches this name only among newly discovered sensors.
        SensorQuery query = new SensorQuery()
                .setName(qrDeviceId)
                .requireNewlyDiscovered();

        SensorFinderQuery finderQuery = new SensorFinderQuery(qrDeviceId, query);
        StdSensorProfileManager spMgr = StdSensorProfileManager.getInstance();
        spMgr.pairQuery(finderQuery, 65535);

        Log2.i(TAG, "onPairAttempt", qrDeviceId);

        // From here qrDeviceId is non-null, which stops pollCount from counting and makes
        // checkManualPairing return early.
        getHostListener().startPairing(qrDeviceId);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final @Nullable ViewGroup container, final @Nullable Bundle savedInstanceState) {
        // The base class inflates the layout given in createArguments, so the ids looked up below
        // come from bc_onboarding_pairing.
        View root = super.onCreateView(inflater, container, savedInstanceState);

        onboarding = getArgumentsOrNew().getBoolean("onboarding", false);

        UIButton nextButton = findView(root, R.id.bc_obse_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostListener().onNextClicked();
            }
        });

        // Each of the three info headers opens an instructions page in UIBrowserActivity; this
        // header and the one at bc_obse_header_rival open the same page.
        UIItemHeaderIcon pairRivalHeader = findView(root, R.id.bc_obse_header1);
        pairRivalHeader.setActionIcon(R.drawable.ic_blue_info);
        pairRivalHeader.setActionIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIBrowserActivity.start(getHostActivity(), "http://www.vendor.example/instructions/elemnt");
            }
        });

        UIItemHeaderIcon pairElementMiniHeader = findView(root, R.id.bc_obse_header2);
        pairElementMiniHeader.setActionIcon(R.drawable.ic_blue_info);
        pairElementMiniHeader.setActionIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIBrowserActivity.start(getHostActivity(), "http://www.vendor.example/instructions/elemnt-mini");
            }
        });

        // TextView.class.cast throws ClassCastException if the view found for that id is not a
        // TextView.
        setHtmlText(TextView.class.cast(findView(root, R.id.bc_obse_textview1)), R.string.onboarding_qrinstructions_element_html);

        TextView textView = findView(root, R.id.bc_obse_textview_rival);
        UIItemHeaderIcon headerIcon = findView(root, R.id.bc_obse_header_rival);
        setHtmlText(textView, R.string.onboarding_qrinstructions_rival_html);
        headerIcon.setActionIcon(R.drawable.ic_blue_info);
        headerIcon.setActionIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIBrowserActivity.start(getHostActivity(), "http://www.vendor.example/instructions/elemnt");
            }
        });

        setHtmlText(TextView.class.cast(findView(root, R.id.bc_obse_textview2)), R.string.onboarding_qrinstructions_mini_html);

        return root;
    }

    @Override
    public void onStart() {
        Log2.i(TAG, "onStart");
        super.onStart();

        // Check for location access
        requestPermission(new PermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION) {

            @Override
            protected void onPermitted() {
                getHostListener().onLocationPermissionGranted();
            }

            @Override
            protected void onNotPermitted() {
            }
        });

        // The discovery started here and the listener attached next are both undone in onStop, in
        // the same pairing.
        StdDiscoveryManager.getInstance().startDiscovery(wakeLock);

        sensorListener.attach(getHostActivity());
    }

    @Override
    public void onStop() {
        Log2.v(TAG, "onStop");
        super.onStop();

        StdDiscoveryManager.getInstance().stopDiscovery(wakeLock);

        sensorListener.detach();
    }

    /////////////////
    /// Sensor listener

    private void checkManualPairing() {
        // Ignored until the poll countdown has finished, and once a QR has been accepted.
        if (pollCount != null || qrDeviceId != null) {
            return;
        }
        // Only sensors of the single allowed device type that are newly discovered are counted.
        // Exactly one match opens the single-device screen, while zero or several matches leave
        // the screen as it is.
        SensorQuery query = new SensorQuery()
            .requireNewlyDiscovered()
            .allowSensorTypes(DeviceType.ELEMNT);

        ArrayList<?> sensors = StdSensorManager.getInstance().getSensorsMatching(query);

        int newSensors = sensors.size();
        Log2.i(TAG, "checkManualPairing", newSensors, sensors);

        if (newSensors == 1) {
            getHostListener().openSingleDeviceScreen();
        }
    }

    @NonNull
    private final StdSensorReceiver sensorListener = new StdSensorReceiver() {

        // Fires for every availability change after attach in onStart. The early return in
        // checkManualPairing keeps it inactive until the countdown ends and after a QR has been
        // accepted.
        @Override
        protected void onAvailabilityChanged(final int sensorId, final boolean available) {
            Log2.v(TAG, "<< StdSensor onAvailabilityChanged");
            checkManualPairing();
        }

    };
}
