/*
 * Builds a row with a title, one text line and a Spinner, inflated from one layout. The initLayout
 * override fills the three view fields, and the accessor overrides expose them to UIItemView; the
 * Spinner accessor is public. Each constructor calls the superclass constructor and then initView.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralrevio.boltcompanion.R;

/*
Display a title and 1 line of text with a spinner (dropdown spinner).

<com.ralrevio.support.ui.common.UIItemDropdownLine2
    android:id="@+id/this"
    android:layout_width="match_parent"
    android:layout_height="wrap_content"
    app:layout_constraintTop_toTopOf="parent"
    app:layout_constraintStart_toStartOf="parent"
    app:layout_constraintEnd_toEndOf="parent" />
*/
public class UIItemDropdownLine2 extends UIItemView{

  private TextView titleView;
  private TextView line2View;
  private Spinner spinnerView;


  @Override
  protected void initLayout(@NonNull Context context) {
    // Inflating into this view first lets the three lookups find the title, line-2 and spinner
    // children.
    LayoutInflater.from(context).inflate(R.layout.uiitem_dropdown_line2, this, true);
    titleView = (TextView) findViewById(R.id.uii_ddl2_title);
    line2View = (TextView) findViewById(R.id.uii_ddl2_line2);
    spinnerView = (Spinner) findViewById(R.id.uii_ddl2_spinner);
  }

  @Override @Nullable protected TextView getLine2TextView() { return line2View; }
  /**
   * Public, so callers can reach the Spinner directly. It returns null until initLayout has run.
   */
  @Override @Nullable public Spinner getSpinner() {return spinnerView;}
  @Override @Nullable protected TextView getTitleTextView() { return titleView; }

  //**********************************************************************************************

  public UIItemDropdownLine2(@NonNull Context context) {
    super(context);
    // Built in code: null attributes and a default style attribute of 0.
    initView(context, null, 0);
  }

  public UIItemDropdownLine2(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // The XML attributes are forwarded; the default style attribute is 0.
    initView(context, attrs, 0);
  }

  public UIItemDropdownLine2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The caller's default style attribute is forwarded.
    initView(context, attrs, defStyleAttr);
  }
}
