/*
 * Shows a section title above two UIChip views and keeps exactly one of them checked. The title
 * view and both chips are inflated and found in initLayout and exposed to UIItemView through
 * accessor overrides. The public setters check each view and their text argument for null; when a
 * check fails they log an error under TAG and return without changing anything. Each constructor
 * runs the superclass constructor and then initView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.log.Log2;
import com.ralrevio.boltcompanion.R;

/*
Provide two UIChips to choose between with a section title.

<com.ralrevio.support.ui.common.UIItemChip2
    android:id="@+id/this"
    android:layout_width="0dp"
    android:layout_height="wrap_content"
    android:layout_marginStart="4dp"
    app:layout_constraintTop_toTopOf="parent"
    app:layout_constraintStart_toStartOf="parent"
    app:layout_constraintEnd_toEndOf="parent"/>

*/
public class UIItemChip2 extends UIItemView {
    /**
     * Tag passed to Log2.error by every guard in this class.
     */
    @NonNull private static final String TAG = "UIItemChip2";

    private TextView titleView;
    private UIChip chipLeft;
    private UIChip chipRight;

    //**********************************************************************************************
    // UIITEMVIEW OVERRIDES
    //**********************************************************************************************

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.uiitem_chip2, this, true);
        titleView = (TextView) findViewById(R.id.uii_c2_title);
        chipLeft = (UIChip) findViewById(R.id.uii_c2_chip_left);
        // Both chips are cast to UIChip, so the layout's left and right ids must name UIChip
        // elements.
        chipRight = (UIChip) findViewById(R.id.uii_c2_chip_right);
    }

    @Override @Nullable protected UIChip getChipLeft() { return chipLeft; }
    @Override @Nullable protected UIChip getChipRight() { return chipRight; }
    @Override @Nullable protected TextView getTitleTextView() { return titleView; }

    //**********************************************************************************************

    public void setSelectedChip(boolean selectedLeft){
        // Both chips are needed, because selecting one side also unchecks the other. If either is
        // null, the call logs and changes neither chip.
        if (this.chipLeft == null || this.chipRight == null) {
            Log2.error(TAG, "refreshView views are null");
            return;
        }
        // The two calls keep the pair exclusive: true checks the left chip and unchecks the right,
        // and false does the reverse.
        chipLeft.setChecked(selectedLeft);
        chipRight.setChecked(!selectedLeft);
    }

    public void setChipLeftText(@Nullable String text) {
        if (this.chipLeft == null) {
            Log2.error(TAG, "setChipLeftText mChipLeft views is null");
            return;
        } else if (text == null) {
            Log2.error(TAG, "setChipLeftText text is null");
            return;
        }
        chipLeft.setText(text);
    }

    public void setChipRightText(@Nullable String text) {
        // Same checks as the left setter: a missing chip or a null text is logged and the label
        // stays unchanged.
        if (this.chipRight == null) {
            Log2.error(TAG, "setChipRightText mChipRight views is null");
            return;
        } else if (text == null) {
            Log2.error(TAG, "setChipLeftText text is null");
            return;
        }
        chipRight.setText(text);
    }

    //**********************************************************************************************

    public UIItemChip2(@NonNull Context context) {
        // Built in code: null attributes and a default style attribute of 0 go to initView.
        super(context);
        initView(context, null, 0);
    }

    public UIItemChip2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The XML attributes are forwarded with a default style attribute of 0.
        initView(context, attrs, 0);
    }

    public UIItemChip2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The caller's default style attribute is forwarded unchanged.
        initView(context, attrs, defStyleAttr);
    }
}
