/*
 * Hosts the maps screens for one Bolt device. It opens on the main maps list. As the tile pack
 * listener, each action a list reports slides in a new tile pack list fragment, added under one
 * shared tag so the lists can later pop it.
 */
package com.ralrevio.boltcompanion.ui.maps2;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.service.BoltDevice;
import com.ralrevio.boltcompanion.ui.BoltActivity;

public class BCMapsActivity extends BoltActivity implements TilePackListFragment.TilePackListener {

    public static void start(@NonNull Context context, @NonNull BoltDevice boltDevice) {
        Intent intent = new Intent(context, BCMapsActivity.class);
        // Puts the device into the intent so that getBoltId can later pass the same bolt id to
        // every fragment this activity creates.
        BoltActivity.populateIntent2(intent, boltDevice);
        context.startActivity(intent);
    }

    @Override
    protected @Nullable Fragment createInitialFragment() {
        return MainMapsFragment.newInstance(getBoltId());
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // TilePackListener
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onTilePackAction(int viewMode, long tilePackId) {
        // The view mode and pack id come straight from the calling list. The fragment reads them
        // back from its arguments to decide what to show. Adding it under TILE_PACK_TAG is what
        // lets popFragmentByTag(TILE_PACK_TAG) remove it later.
        addFragmentSlideLeft(TilePackMapsFragment.newInstance(getBoltId(), tilePackId, viewMode), TilePackMapsFragment.TILE_PACK_TAG, true);
    }

    @Override
    public void popFragmentByTag(@NonNull String tag) {
        // Makes the inherited pop available as the listener method, so fragments can close
        // themselves through getTilePackListener().
        super.popFragmentByTag(tag);
    }
}
