/*
 * Lets the user type a network name and password for a hidden Wi-Fi network and sends them to a
 * bolt device. onCreate reads the bolt id from the arguments built by newInstance, looks up the
 * device through BCSensorManager and keeps its BoltWifiProcessor. If either lookup fails, it asks
 * the host to cancel. onCreateView wires text watchers that keep two validity flags, which
 * together gate the join button, and adds a show/hide toggle for the password. Pressing join
 * passes both fields to connectHiddenWifi and then navigates back.
 */
package com.ralrevio.boltcompanion.ui.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BCSensorManager;
import com.ralrevio.boltcompanion.service.BoltWifiProcessor;
import com.ralrevio.support.managers.StdFragment;
import com.ralrevio.support.ui.common.UIButton;
import app.log.Log2;
import app.log.LogFormat;
import app.sensor.std.StdSensor;

public class AddNetworkFragment extends StdFragment {

    @NonNull
    private static final String TAG = "BCWifiAddNetworkFragment";

    /**
     * Holds the widgets found in onCreateView; the fields are unset until then, so the listeners
     * and submitNetwork depend on onCreateView having run first.
     */
    private class ViewHolder {
        @NonNull AppCompatEditText nameField;
        @NonNull AppCompatEditText passwordField;
        @NonNull TextView toggleView;
        @NonNull UIButton joinButton;
    }

    @NonNull
    private final ViewHolder views = new ViewHolder();

    /**
     * Reapplied each time the password is hidden again; setting the transformation to null instead
     * shows the text in plain form.
     */
    private final PasswordTransformationMethod passwordMask = new PasswordTransformationMethod();
    /**
     * Starts false to match the masked field, so the first toggle click reveals the password.
     */
    private boolean passwordVisible = false;
    /**
     * Both flags start false, so the join button stays disabled until each field has received
     * acceptable text.
     */
    private boolean nameValid = false;
    private boolean passwordValid = false;
    /**
     * Called after either flag changes; for example a name of "Home" with an empty password leaves
     * join disabled.
     */
    private void updateJoinButton() {
        views.joinButton.setEnabled(nameValid && passwordValid);
    }

    /**
     * Stays empty until onCreate copies the argument in.
     */
    @NonNull private String boltId = "";

    /**
     * Stays null if onCreate returned early, which makes submitNetwork a no-op.
     */
    @Nullable
    private BoltWifiProcessor bolt;

    //----------------------------------------------------------------------------------------------
    // Fragment
    //----------------------------------------------------------------------------------------------

    @NonNull public static AddNetworkFragment newInstance(@NonNull String boltId, boolean firstLaunch) {
        // The id travels in the argument bundle so it survives the fragment being recreated, and
        // onCreate reads it back under the same key.
        AddNetworkFragment fragment = new AddNetworkFragment();
        Bundle args = new Bundle();
        args.putString("boltId", boltId);
        args.putBoolean("isFirstLaunch", firstLaunch);
        fragment.setArguments(args);
        return fragment;
    }

    public interface Host {
        void onCancel();
    }

    @NonNull
    private Host getParent() {
        // When the activity does not implement Host, the error is only logged and a Host whose
        // onCancel does nothing is returned, so callers never need a null check.
        Activity activity = getLiveActivity();
        if (activity instanceof Host) {
            //noinspection UnnecessaryLocalVariable
            return (Host) activity;
        }

        Log2.error(TAG, "getParent no parent");
        return new Host() {
            @Override
            public void onCancel() {
            }
        };
    }

    private void submitNetwork() {

        // Guards against a failed lookup in onCreate; the join click is then ignored.
        if (bolt == null) {
            return;
        }

        String name = views.nameField.getText().toString();
        Spanned message = Html.fromHtml(Html.escapeHtml(getStringResUpper(R.string.NETWORK_NAME))
                + "<br/><b>" + Html.escapeHtml(name) + "</b>"
                + "<br/><br/>"
                + Html.escapeHtml(getStringResUpper(R.string.PASSWORD)));

        String password = views.passwordField.getText().toString();

        // The result only chooses the log level; the screen navigates back whether the request
        // succeeded or not.
        boolean connectResult = bolt.connectHiddenWifi(name, password);
        Log2.infoOrError(TAG, connectResult, "onAddWifiSelected sendConnectHiddenWifi", LogFormat.toDisplayString(connectResult));

        // Two back presses follow every join attempt, each going through the host's back handling.
        getHostActivity().onBackPressed();
        getHostActivity().onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    // Fragment
    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id sends the cancel request to the host and leaves bolt null.
        String boltId = getArgumentsOrNew().getString("boltId");
        if (boltId == null) {
            Log2.error(getLogTag(), "onCreate no boltId");
            getParent().onCancel();
            return;
        }
        this.boltId = boltId;

        // If no device matches the id, the same cancel path is taken.
        StdSensor bolt = BCSensorManager.getInstance4().getBoltByBoltId(this.boltId, true);
        if (bolt == null) {
            Log2.error(getLogTag(), "onCreate no bolt", this.boltId);
            getParent().onCancel();
            return;
        }

        // Only the Wi-Fi processor is kept; the sensor object itself is not stored.
        this.bolt = bolt.getProcessor(BoltWifiProcessor.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bc_wifi_add_network_fragment, container, false);

        views.nameField = findView(rootView, R.id.bc_wanf_name);
        views.nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence inputString, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence inputString, int start, int before, int count) {
                if (inputString != null) {
                    String name = inputString.toString();
                    // Only an empty name or a name of exactly one space is rejected; for example "
                    // " (two spaces) or " x" still counts as valid.
                    nameValid = !name.isEmpty() && !name.equals(" ");
                    updateJoinButton();
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {}
        });

        views.passwordField = findView(rootView, R.id.bc_wanf_password);
        views.passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence inputString, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence inputString, int start, int before, int count) {
                if (inputString != null) {
                    String password = inputString.toString();
                    // Same rule as the name: only "" and a single space fail.
                    passwordValid = !password.isEmpty() && !password.equals(" ");
                    // The show/hide toggle is visible only while the password is valid, so
                    // clearing the field hides the toggle again.
                    if (passwordValid) {
                        views.toggleView.setVisibility(View.VISIBLE);
                    } else {
                        views.toggleView.setVisibility(View.GONE);
                    }
                    updateJoinButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        views.toggleView = findView(rootView, R.id.bc_wanf_showhide_password);
        views.toggleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // passwordVisible holds the current state, so the label names what the next click
                // will do: a visible password is masked and the label becomes SHOW, a masked one
                // is unmasked and the label becomes HIDE.
                if (passwordVisible) {
                    views.toggleView.setText(getStringRes(R.string.SHOW));
                    views.passwordField.setTransformationMethod(passwordMask);
                } else {
                    views.toggleView.setText(getStringRes(R.string.HIDE));
                    views.passwordField.setTransformationMethod(null);
                }
                // Flipped after the view changes, so the branch above always reads the old state.
                passwordVisible = !passwordVisible;
            }
        });

        views.joinButton = findView(rootView, R.id.bc_wanf_join);
        views.joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitNetwork();
            }
        });

        return rootView;
    }

    //----------------------------------------------------------------------------------------------
    // StdFragment
    //----------------------------------------------------------------------------------------------

    @NonNull
    @Override
    protected String getLogTag() {
        return TAG;
    }

}
