// Stand-in for androidx.appcompat.widget.Toolbar (not served here): the framework android.widget.Toolbar.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework android.widget.Toolbar, so that an AppCompatActivity can hand it to Activity.setActionBar.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
