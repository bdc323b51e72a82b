// Stand-in for androidx.core.view.MotionEventCompat (not served here): hands on to the framework MotionEvent.
package androidx.core.view;

import android.view.MotionEvent;

public class MotionEventCompat {

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
