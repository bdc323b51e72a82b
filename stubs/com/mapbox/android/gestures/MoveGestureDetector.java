// Stand-in for the Mapbox gestures MoveGestureDetector: handed to map move listeners, which do not read it.
package com.mapbox.android.gestures;

public class MoveGestureDetector {
}
