/*
 * Builds a list row with a title, one text line, an action image button and a Switch, inflated
 * from one layout. Each constructor calls the superclass constructor and then initView. The
 * initLayout override fills the view fields, which the accessor overrides expose to UIItemView.
 * Callers can also dim the action button on its own through a public alpha setter.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralrevio.boltcompanion.R;

/*
Display a title and 1 line of text with an action icon and a switch.

<com.ralrevio.support.ui.common.UIItemActionSwitchLine2
    android:id="@+id/this"
    android:layout_width="0dp"
    android:layout_height="wrap_content"
    app:layout_constraintTop_toTopOf="parent"
    app:layout_constraintStart_toStartOf="parent"
    app:layout_constraintEnd_toEndOf="parent"/>
*/
public class UIItemActionSwitchLine2 extends UIItemView {
    
    private TextView titleView;
    private TextView line2View;
    private ImageButton actionButton;
    /**
     * Declared as the platform Switch, so the cast in initLayout needs the uii_asl2_switch element
     * of the layout to be a Switch or a subclass of it.
     */
    private Switch switchView;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        // Inflating attaches the children to this view before the lookups run; without it every
        // field would stay null.
        LayoutInflater.from(context).inflate(R.layout.uiitem_action_switch_line2, this, true);
        titleView = (TextView) findViewById(R.id.uii_asl2_title);
        line2View = (TextView) findViewById(R.id.uii_asl2_line2);
        actionButton = (ImageButton) findViewById(R.id.uii_asl2_action);
        switchView = (Switch) findViewById(R.id.uii_asl2_switch);
    }

    @Override @Nullable protected ImageButton getActionImageButton() { return actionButton; }
    @Override @Nullable protected TextView getLine2TextView() { return line2View; }
    /**
     * Exposes the switch to UIItemView through the base accessor, so the base class can reach it
     * along with the text views.
     */
    @Override @Nullable protected Switch getSwitch() { return switchView; }
    @Override @Nullable protected TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************

    public void setActionImageButtonAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha){
        // Alpha only changes how the button looks: at 0.0 it is invisible but still takes clicks.
        // At 0.5 it is drawn half transparent. Before initLayout has set the field, the call does
        // nothing.
        if (actionButton!=null) actionButton.setAlpha(alpha);
    }

    //**********************************************************************************************
    
    public UIItemActionSwitchLine2(@NonNull Context context) {
        super(context);
        // Built in code: initView gets null attributes and a default style attribute of 0.
        initView(context, null, 0);
    }

    public UIItemActionSwitchLine2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes go to initView with a default style attribute of 0.
        initView(context, attrs, 0);
    }

    public UIItemActionSwitchLine2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The caller's default style attribute goes to initView.
        initView(context, attrs, defStyleAttr);
    }
}
