// Stand-in for androidx.appcompat.widget.AppCompatRadioButton (not served here): the framework RadioButton as is.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class AppCompatRadioButton extends RadioButton {

    public AppCompatRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
