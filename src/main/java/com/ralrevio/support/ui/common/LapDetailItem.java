/*
 * Row for one lap that shows a one-based lap number, up to three text columns and a progress bar
 * whose fill color is chosen per call. The stored zero-based lap number ties the parts together:
 * setLapNumber records it, setSelectedState compares it with the selected lap to pick the
 * highlight style, and the internal click handler passes it to the registered
 * OnLapDetailClickListener. It starts at zero, so set the lap number before relying on selection
 * or clicks.
 */
package com.ralrevio.support.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevio.boltcompanion.R;

/**
 * An list item which displays a lap number / column1 / column2 / column3, and an optional progress bar.
 */
public class LapDetailItem extends UIItemView {

    /**
     * Callback that receives the zero-based lap number of the tapped row.
     */
    public interface OnLapDetailClickListener {
        void onLapClick(final int lapNum);
    }

    private @Nullable View containerView;

    private @Nullable TextView lapNumberView;

    private @Nullable TextView column1View;

    private @Nullable TextView column2View;

    private @Nullable TextView column3View;

    private @Nullable ProgressBar progressBar;

    /**
     * Zero-based index used for the selection check and for click reporting; it is zero until
     * setLapNumber runs.
     */
    private int lapNumber;

    private @Nullable OnLapDetailClickListener lapDetailClickListener;

    public LapDetailItem(@NonNull Context context) {
        super(context);

        initView(context, null, 0);
    }

    public LapDetailItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public LapDetailItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @Override
    protected void initLayout(@NonNull Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        // With attachToRoot true, inflate returns the root, so containerView is this item itself,
        // and its background is what setSelectedState recolors.
        containerView = inflator.inflate(R.layout.uiitem_lap_detail, this, true);

        lapNumberView = findViewById(R.id.uii_ld_lap_number);
        column1View = findViewById(R.id.uii_ld_column_1);
        column2View = findViewById(R.id.uii_ld_column_2);
        column3View = findViewById(R.id.uii_ld_column_3);

        progressBar = findViewById(R.id.uii_ld_progress_bar);

        // Wires every row to forward taps through LapClickHandler, so callers only need to
        // register an OnLapDetailClickListener.
        setOnClickListener(new LapClickHandler());
    }

    public void setSelectedState(int selectedLapNum) {
        Resources resources = getResources();
        if (resources == null) return;

        int colorBackground;
        int colorForeground;
        int textSize = resources.getDimensionPixelSize(R.dimen.uii_text_std);

        // When lapNumber 2 is compared with selectedLapNum 2, this branch gives white text on
        // black at the larger value size; with selectedLapNum 3 the row stays black on white at
        // the standard size read above.
        if (selectedLapNum == lapNumber) {
            colorForeground = Color.WHITE;
            colorBackground = Color.BLACK;
            textSize = resources.getDimensionPixelSize(R.dimen.uii_text_value);
        } else {
            colorForeground = Color.BLACK;
            colorBackground = Color.WHITE;

        }

        containerView.setBackgroundColor(colorBackground);

        lapNumberView.setTextColor(colorForeground);
        // The sizes are raw pixels from getDimensionPixelSize, so COMPLEX_UNIT_PX stops
        // setTextSize from scaling them again as sp.
        lapNumberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        column1View.setTextColor(colorForeground);
        column1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        column2View.setTextColor(colorForeground);
        column2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Column three is restyled only while it is visible, so a hidden column keeps its previous
        // style.
        if (column3View.getVisibility() == VISIBLE) {
            column3View.setTextColor(colorForeground);
            column3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * Sets the progress to display, drawn in the given color.
     */
    public void setProgressWithColor(@ColorInt int progressColor, int progress) {
        if (progressBar != null) {
            Drawable bkgd = new ColorDrawable(Color.TRANSPARENT);
            Drawable sec = new ColorDrawable(Color.TRANSPARENT);
            // A ScaleDrawable with Gravity.LEFT and width scale 1 draws a left-anchored fill whose
            // width follows the level the ProgressBar sets from progress, and -1 leaves the height
            // unscaled; for example, progress 25 with a max of 100 fills the left quarter.
            Drawable pri = new ScaleDrawable(new ColorDrawable(progressColor), Gravity.LEFT, 1, -1);

            // The layers get the background, secondaryProgress and progress ids so the ProgressBar
            // can find the layer whose level it sets; the first two are transparent, so only the
            // colored fill shows.
            Drawable progressDrawable = new LayerDrawable(new Drawable[]{bkgd, sec, pri});
            ((LayerDrawable) progressDrawable).setId(0, android.R.id.background);
            ((LayerDrawable) progressDrawable).setId(1, android.R.id.secondaryProgress);
            ((LayerDrawable) progressDrawable).setId(2, android.R.id.progress);
            progressBar.setProgressDrawable(progressDrawable);

            progressBar.setProgress(progress);
        }
    }

    public void setColumn1(@NonNull String col1Text) {
        updateText(column1View, col1Text, false);
    }

    public void setColumn2(@Nullable String col2Text) {
        // A null text hides column two with GONE, so the other columns take its space; a non-null
        // text goes to updateText.
        if (col2Text == null && column2View != null) {
            column2View.setVisibility(GONE);
        } else {
            updateText(column2View, col2Text, false);
        }
    }

    public void setColumn3(@NonNull String col3Text) {
        updateText(column3View, col3Text, false);
    }

    public void setLapNumber(int numZeroBased) {
        lapNumber = numZeroBased;
        // Shows the one-based number, so 0 is displayed as "1".
        updateText(lapNumberView, String.valueOf(numZeroBased + 1), false);
    }

    public void setOnLapDetailClickListener(@NonNull OnLapDetailClickListener lapDetailClickListener) {
        this.lapDetailClickListener = lapDetailClickListener;
    }

    private final class LapClickHandler implements OnUIItemClickListener {
        @Override
        public void onUIItemClick(@NonNull UIItemView itemView) {
            // When no listener is set, the tap does nothing.
            if (lapDetailClickListener != null) {
                lapDetailClickListener.onLapClick(lapNumber);
            }
        }
    }
}
