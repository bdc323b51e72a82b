// Stand-in for androidx.appcompat.widget.AppCompatSeekBar (not served here): the framework SeekBar as is.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class AppCompatSeekBar extends SeekBar {

    public AppCompatSeekBar(Context context) {
        super(context);
    }

    public AppCompatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
