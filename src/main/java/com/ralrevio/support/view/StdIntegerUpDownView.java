/*
 * Shows a whole number between down and up buttons. init inflates the layout and wires each button
 * to change value by one, refresh the text and notify the listener. setValue changes the number
 * from code without notifying, and the value has no bounds.
 */
package com.ralrevio.support.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * Shows an integer value with buttons to step it down and up.
 */
public class StdIntegerUpDownView extends LinearLayout {

    /**
     * The text view keeps its layout text until the first button click or setValue call.
     */
    private int value = 0;

    private TextView valueText;

    @Nullable
    private OnValueChangedListener listener;

    public StdIntegerUpDownView(Context context) {
        super(context);
        init(null, 0);
    }


    public StdIntegerUpDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public StdIntegerUpDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        LayoutInflater.from(getContext()).inflate(R.layout.std_integer_up_down_view, this, true);

        final ImageButton downBtn = findViewById(R.id.siudv_down);
        downBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is updated before the listener is notified, so a listener that reads
                // this view already sees the new number.
                value -= 1;
                updateText();
                if (listener != null)
                    listener.onValueChanged(value);
            }
        });

        final ImageButton upBtn = findViewById(R.id.siudv_up);
        upBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                value += 1;
                updateText();
                if (listener != null)
                    listener.onValueChanged(value);
            }
        });

        valueText = findViewById(R.id.siudv_text);
    }

    @SuppressLint("SetTextI18n")
    private void updateText() {
        valueText.setText(value+"");
    }

    public int getValue() {
        return value;
    }

    public void setListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is not called here, so a value set from code is not reported back as a change.
     */
    public void setValue(int value) {
        this.value = value;
        updateText();
    }

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }
}
