/*
 * Builds a row with a title, a Spinner, a second text line, an editable value field and a detail
 * text, inflated from one layout. The initLayout override fills five view fields, and the accessor
 * overrides expose them to UIItemView. The Spinner accessor is public, so outside code can reach
 * the Spinner directly. A single toggle shows or hides the value and detail views together.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ralrevio.boltcompanion.R;

/*
Display a title and a spinner (dropdown chooser) with a second line, a value and detail text.

<com.ralrevio.support.ui.common.UIItemDropdown
    android:id="@+id/this"
    android:layout_width="0dp"
    android:layout_height="wrap_content"
    android:layout_marginStart="4dp"
    app:layout_constraintTop_toTopOf="parent"
    app:layout_constraintStart_toStartOf="parent"
    app:layout_constraintEnd_toEndOf="parent"/>
*/
public class UIItemDropdown extends UIItemView{
  private TextView titleView;
  private Spinner spinnerView;
  private TextView line2View;
  private EditText valueView;
  private TextView detailView;


  @Override @Nullable protected TextView getDetailTextView() { return detailView; }
  @Override @Nullable protected TextView getLine2TextView() { return line2View; }
  /**
   * This override is public, so code outside the class hierarchy can fetch the Spinner, for
   * example to set its adapter or its listener.
   */
  @Override @Nullable public Spinner getSpinner() {return spinnerView;}
  @Override @Nullable protected TextView getTitleTextView() { return titleView; }
  /**
   * The value view is an EditText but is returned as a TextView, so code working through this
   * accessor sets text without using the editing API.
   */
  @Override @Nullable protected TextView getValueTextView() { return valueView; }

  /**
   * Hides the value and detail views when true, shows them otherwise.
   * @param bChecked true to hide the value and detail views
     */
  public void setValueVisible(boolean bChecked){
    // Passing true sets both the value and the detail view to GONE, which also frees the space
    // they take in the layout. Passing false makes both VISIBLE. This needs initLayout to have
    // found both views.
    if (bChecked){
      valueView.setVisibility(GONE);
      detailView.setVisibility(GONE);
    } else {
      valueView.setVisibility(VISIBLE);
      detailView.setVisibility(VISIBLE);
    }
  }

  @Override
  protected void initLayout(@NonNull Context context) {
    // The lookups that follow depend on this inflate, because they search only the children it
    // attaches.
    LayoutInflater.from(context).inflate(R.layout.uiitem_dropdown, this, true);
    titleView = (TextView) findViewById(R.id.uii_dd_title);
    spinnerView = (Spinner) findViewById(R.id.uii_dd_spinner);
    line2View = (TextView) findViewById(R.id.uii_dd_line2);
    valueView = (EditText) findViewById(R.id.uii_dd_value);
    detailView = (TextView) findViewById(R.id.uii_dd_detail);

  }

  //**********************************************************************************************

  public UIItemDropdown(@NonNull Context context) {
    super(context);
    // Built in code: null attributes and a default style attribute of 0 go to initView.
    initView(context, null, 0);
  }

  public UIItemDropdown(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    // The XML attributes go to initView with a default style attribute of 0.
    initView(context, attrs, 0);
  }

  public UIItemDropdown(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The caller's default style attribute goes to initView unchanged.
    initView(context, attrs, defStyleAttr);
  }
}
