/*
 * Shows one labelled value as an icon, a name and a value, all inflated from a layout into this
 * RelativeLayout. Each constructor runs initViews, which finds the three child views and fills
 * them from the dataImage, dataName and dataValue XML attributes. The public setters replace any
 * of them later, taking either text or a string resource id.
 */
package com.ralrevio.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

public class DataDetailView extends RelativeLayout {

    private ImageView icon;
    private TextView name;
    private TextView value;

    public DataDetailView(@NonNull Context context) {
        super(context);
        this.initViews(null, 0);
    }

    /**
     * Must run before any setter, since the setters write to the fields found here. attrs is null
     * from the one-argument constructor, so values then come only from defStyle; an attribute that
     * is not set reads as null, which clears that view.
     */
    private void initViews(@Nullable AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        inflater.inflate(R.layout.data_detail_view, this, true);

        icon = this.findViewById(R.id.imageView_data_icon);
        name = this.findViewById(R.id.textView_data_name);
        value = this.findViewById(R.id.textView_data_value);

        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.DataDetailView, defStyle, 0);

        this.setIcon(array.getDrawable(R.styleable.DataDetailView_dataImage));
        this.setName(array.getString(R.styleable.DataDetailView_dataName));
        this.setValue(array.getString(R.styleable.DataDetailView_dataValue));

        // The TypedArray must be handed back once all attributes are read, so no read may follow
        // this call.
        array.recycle();
    }

    public void setIcon(@Nullable Drawable icon) {
        this.icon.setImageDrawable(icon);
    }

    public void setName(String name) {
        this.name.setText(name);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }

    public void setName(int resourceId) {
        this.name.setText(resourceId);
    }

    public void setValue(int resourceId) {
        this.value.setText(resourceId);
    }

    public DataDetailView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(attrs, 0);
    }

    public DataDetailView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initViews(attrs, defStyle);
    }
}
