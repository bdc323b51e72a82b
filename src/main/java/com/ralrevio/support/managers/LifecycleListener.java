package com.ralrevio.support.managers;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Receives the lifecycle calls of the fragment or activity that owns it, so a view such as a map
 * can follow its owner. See StdFragment#addLifecycleListener.
 */
public interface LifecycleListener {

    void onCreate(@Nullable Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onSaveInstanceState(@NonNull Bundle outState);

    void onLowMemory();

    void onDestroyView();

    void onDestroy();
}
