/*
 * One row of the gear list. It inflates the item layout into itself, labels the row with a 1-based
 * gear number, and shows the tooth count in an up/down control whose changes go to the caller's
 * listener.
 */
package app.elvarex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralrevio.support.view.StdIntegerUpDownView;

import com.ralrevio.boltcompanion.R;

/**
 * Lint is silenced because the only constructor takes row data instead of the standard view
 * constructor signature.
 */
@SuppressLint("ViewConstructor")
public class GearRowView extends LinearLayout {

    public GearRowView(Context context, int index, int toothCount, @NonNull StdIntegerUpDownView.OnValueChangedListener listener) {
        super(context);
        LayoutInflater.from(getContext()).inflate(R.layout.crux_bike_gear_cfg_builder_item, this, true);

        TextView textView = findViewById(R.id.cbgcbi_text);
        StdIntegerUpDownView view = findViewById(R.id.cbgcbi_value);

        textView.setText("Gear #" + (index + 1));
        view.setValue(toothCount);
        view.setListener(listener);
    }
}
