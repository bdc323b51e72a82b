// Stand-in for androidx.appcompat.widget.AppCompatImageButton (not served here): the framework ImageButton as is.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageButton;

public class AppCompatImageButton extends ImageButton {

    public AppCompatImageButton(Context context) {
        super(context);
    }
}
