/*
 * Hosts the world clock screen for one device, with a search field in the app bar. launch stores
 * the device in the intent. createInitialFragment keeps the fragment it creates so that each
 * change to the app-bar text can be passed to the fragment's setFilter. onCreate shows the edit
 * text with the city-search hint.
 */
package com.ralrevio.boltcompanion.ui.watchface;

import androidx.core.graphics.TypefaceCompat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.Log2;
import app.ui.dialog.FontStyles;

import com.ralrevio.boltcompanion.R;
import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

public class BCBoltWatchfaceWorldClockActivity extends BoltActivity {

    @NonNull
    public static final String TAG = "BCBoltWatchfaceWorldClockActivity";

    @Nullable
    private WatchfaceWorldClockFragment fragment;

    public static void launch(@NonNull Activity activity, @NonNull BoltDevice bolt) {
        Intent intent = new Intent(activity, BCBoltWatchfaceWorldClockActivity.class);
        BoltActivity.populateIntent2(intent, bolt);
        activity.startActivity(intent);
    }

    @Override
    protected @Nullable Fragment createInitialFragment() {
        this.fragment = WatchfaceWorldClockFragment.newInstance(getBoltId());
        return fragment;
    }

    @Override
    @SuppressLint("RestrictedApi")
    protected @Nullable EditText createAppBarEditText() {
        // The search field gets a white background, a 16-unit text size and the typeface from
        // FontStyles entry 0.
        EditText editText = new EditText(this);
        editText.setBackgroundResource(R.color.white);

        Typeface font = TypefaceCompat.createFromResourcesFontFile(this, getResources(), FontStyles.getFontResource(0), FontStyles.getFontAsset(0), 0);
        editText.setTypeface(font);
        editText.setTextSize(16F);
        return editText;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No starting text is given, so the field opens empty with the search hint.
        showAppBarEditText(null, R.string.Search_by_city_name);
    }

    @Override
    protected void onAppBarTextChanged(@NonNull String text) {
        Log2.verbose(TAG, "onAppBarEditTextChanged", text);
        // Every edit to the app-bar text is sent straight to the fragment as its new filter
        // string.
        fragment.setFilter(text);
    }
}
