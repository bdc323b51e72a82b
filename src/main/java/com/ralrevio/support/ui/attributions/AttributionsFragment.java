/*
 * Shows the attributions text bundled in the app's assets inside a WebView, titling the app bar
 * first and locking the WebView down before the file URL is loaded.
 */
package com.ralrevio.support.ui.attributions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.ralrevio.support.managers.StdFragment;

import com.ralrevio.boltcompanion.R;

public class AttributionsFragment extends StdFragment {

    @NonNull
    private final static String TAG = "UIAttributionsFragment";

    @NonNull
    public static AttributionsFragment newInstance() {
        return new AttributionsFragment();
    }

    @NonNull
    @Override
    protected String getFragmentLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle state) {
        applyAppBarTitle(R.string.ATTRIBUTIONS);

        View view = inflater.inflate(R.layout.ui_attributions_fragment, parent, false);

        WebView containerView = findView(view, R.id.ui_af_content);
        WebSettings settings = containerView.getSettings();
        // Network loads and JavaScript are switched off before loadUrl so the asset page can
        // neither fetch remote content nor run script; if getSettings returns null the page still
        // loads, just without these limits.
        if (settings != null) {
            settings.setBlockNetworkLoads(true);
            settings.setJavaScriptEnabled(false);
        }
        containerView.loadUrl("file:///android_asset/attributions.txt");

        return view;
    }
}
