/*
 * A card-style list row with an optional icon, two text lines and one trailing control chosen by
 * its mode: a launch arrow, up to four option buttons, a sensor view, a switch, or a value text.
 * Construction inflates the row layout and, when XML attributes are given, reads the texts, caps
 * flags and mode. The mode setter then creates the matching control once and shows it alone in the
 * controls container. A single row click listener, set in applyAttributes, routes taps by the
 * current mode, while the switch and option buttons carry their own listeners. Every text change
 * goes through setTextAnimated, which tracks one fade animator per view id.
 */
package com.ralrevio.support.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import app.log.LogFormat;
import app.util.DisplayUtils;
import com.ralrevio.boltcompanion.R;

public class StdListViewItem extends StdCardView {

    /**
     * Maps the integer stored in the mode attribute to a row mode; each constant is identified by
     * its int value, not its declaration order, so Options is 4 even though it is declared third.
     */
    private enum Mode {
        None(0),
        Launch(1),
        Options(4),
        Sensor(5),
        SwitchAndSelect(6),
        Value(2),
        Switch(3);

        @NonNull
        public static final Mode[] VALUES = values();
        private final int value;

        Mode(int value2) {
            this.value = value2;
        }

        @Nullable
        public static Mode fromValue(int value2) {
            for (Mode mode : VALUES) {
                if (mode.value == value2) {
                    return mode;
                }
            }
            return null;
        }

        @NonNull
        public static Mode fromValueOrDefault(int value2, @NonNull Mode defaultValue) {
            Mode mode = fromValue(value2);
            return mode != null ? mode : defaultValue;
        }

        public int getValue() {
            return this.value;
        }
    }

    public interface CheckedChangedListener {
        /**
         * Called from the switch's own change listener, so it fires for direct toggles, row taps
         * in Switch mode and setChecked, but not for setCheckedNoCallback.
         */
        void onCheckedChanged2(@NonNull StdListViewItem stdListViewItem, boolean checked);
    }

    public interface ClickListener {
        /**
         * Called for row taps only in Launch, Value and SwitchAndSelect modes.
         */
        void onItemClick(@NonNull StdListViewItem stdListViewItem);
    }

    public interface OptionSelectedListener {
        /**
         * option is the button's slot index, 0 to 3 as filled by setOptionText.
         */
        void onOptionSelected(@NonNull StdListViewItem stdListViewItem, int option);
    }

    private ClickListener clickListener;

    private LinearLayout optionsLayout;
    private OptionSelectedListener optionListener;

    private SignalStrengthView sensorView;

    private TextView line1View;

    private TextView line2View;

    /**
     * One running fade per text view, keyed by view id, so a new text change can finish the
     * previous fade before starting its own.
     */
    @NonNull
    private final SparseArray<ObjectAnimator> animators = new SparseArray<>();

    /**
     * Holds every control created by the mode setters; showControl keeps only one of them visible.
     */
    private ViewGroup controlsContainer;

    private ImageView iconView;

    /**
     * Caps flag for the value view, read from XML and applied only when setValueMode first creates
     * that view.
     */
    private boolean valueAllCaps;

    @Nullable
    private CheckedChangedListener checkedListener;

    /**
     * Stays None until a mode setter runs; the row click listener reads it on each tap.
     */
    @NonNull
    private Mode mode = Mode.None;

    private StdTextView valueView;
    private Switch switchView;
    private ImageView arrowIcon;

    public StdListViewItem(@NonNull Context context) {
        super(context);
        applyAttributes(context, null, 0);
    }

    public StdListViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs, 0);
    }

    public StdListViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs, defStyleAttr);
    }

    public StdListViewItem(@NonNull Context context, boolean isInnerLevel) {
        // this(context) already calls setCardMode(false) through applyAttributes; the next call
        // replaces that with the requested level.
        this(context);
        setCardMode(isInnerLevel);
    }

    private void applyAttributes(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        // Inflates the row into this view and hides the icon and both lines. Without attrs, the
        // mode stays None and only setCardMode(false) runs.
        LayoutInflater.from(context).inflate(R.layout.std_listview_item, this, true);
        this.iconView = findViewById(R.id.slvi_icon);
        this.line1View = findViewById(R.id.slvi_line1);
        this.line2View = findViewById(R.id.slvi_line2);
        this.controlsContainer = findViewById(R.id.slvi_controls);
        // 8 is View.GONE and 0 is View.VISIBLE, so parts without content take no space.
        setViewVisibility(this.iconView, 8);
        setViewVisibility(this.line1View, 8);
        setViewVisibility(this.line2View, 8);
        // Empty text with animate false clears and hides each line at once; no animator exists yet
        // to end.
        setTextAnimated(this.line1View, "", false);
        setTextAnimated(this.line2View, "", false);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.StdListViewItem, defStyle, 0);
            // Applied without fading during construction.
            setLine1Value(ta.getText(R.styleable.StdListViewItem_line1), false);
            setLine2Value(ta.getText(R.styleable.StdListViewItem_line2), false);
            // Read before the mode, so setValueMode applies it to the value view it creates.
            this.valueAllCaps = ta.getBoolean(R.styleable.StdListViewItem_slvi_value_all_caps, false);
            // A missing attribute reads as 0, which maps to None.
            this.mode = Mode.fromValueOrDefault(ta.getInt(R.styleable.StdListViewItem_mode, 0), Mode.None);
            switch (this.mode) {
                case Launch:
                    setLaunchMode();
                    break;
                case Options:
                    setOptionsMode();
                    // The four option attributes fill button slots 0 to 3 in order; an absent one
                    // passes null, which hides its button.
                    int[] iArr = new int[]{R.styleable.StdListViewItem_option0, R.styleable.StdListViewItem_option1, R.styleable.StdListViewItem_option2, R.styleable.StdListViewItem_option3};
                    for (int i = 0; i < 4; i++) {
                        CharSequence option = ta.getText(iArr[i]);
                        if (option != null) {
                            // Converted to a plain String, so any span styling in the resource
                            // text is dropped before formatting.
                            option = option.toString();
                        }
                        setOptionText(i, option);
                    }
                    break;
                case Sensor:
                    setSensorMode();
                    break;
                case Switch:
                    setSwitchMode();
                    break;
                case SwitchAndSelect:
                    setSwitchAndSelectMode();
                    break;
                case Value:
                    setValueMode();
                    break;
                default:
                    setNoneMode();
                    break;
            }
            boolean line1AllCaps = ta.getBoolean(R.styleable.StdListViewItem_slvi_line1_all_caps, false);
            boolean line2AllCaps = ta.getBoolean(R.styleable.StdListViewItem_slvi_line2_all_caps, false);
            // Applied only to the two lines; the value view's caps come from valueAllCaps.
            this.line1View.setAllCaps(line1AllCaps);
            this.line2View.setAllCaps(line2AllCaps);
            ta.recycle();
        } else {
            setCardMode(false);
        }
        // One listener serves the whole row and reads mode at tap time, so later mode changes need
        // no re-registration. Taps in Options, Sensor and None modes do nothing here; option
        // buttons handle their own clicks.
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                switch (StdListViewItem.this.mode) {
                    case Launch:
                    case Value:
                    case SwitchAndSelect:
                        if (StdListViewItem.this.clickListener != null) {
                            StdListViewItem.this.clickListener.onItemClick(StdListViewItem.this);
                            return;
                        }
                        return;
                    case Switch:
                        if (StdListViewItem.this.switchView != null) {
                            // Toggling the switch makes its change listener report to
                            // checkedListener, so a row tap in Switch mode behaves like a tap on
                            // the switch.
                            StdListViewItem.this.switchView.setChecked(!StdListViewItem.this.switchView.isChecked());
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        });
    }

    @NonNull
    private Context getContextNonNull() {
        return getContext();
    }

    private void addToControls(@NonNull View view) {
        this.controlsContainer.addView(view);
        // -2 is WRAP_CONTENT, and rule 13 with -1 is CENTER_IN_PARENT set to true, so each control
        // is sized to its content and centred in the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(13, -1);
        view.setLayoutParams(params);
    }

    // Fades the view out and back in when the text changes and animate is set
    private void setTextAnimated(@Nullable final TextView textView, @Nullable Object textValue, boolean animate) {
        // A null view, such as the value view before setValueMode, makes the call a no-op. Null or
        // empty text hides the view instead of showing it.
        if (textView != null) {
            final int viewId = textView.getId();
            ObjectAnimator existing = this.animators.get(viewId);
            if (existing != null) {
                // end() jumps the running fade to its final state and runs its end callback, so
                // text left pending by an interrupted fade is applied before the new value is
                // compared.
                existing.end();
                this.animators.remove(viewId);
            }
            // Any non-null value is formatted by LogFormat.toText; null becomes empty and so hides
            // the view.
            String newText = textValue == null ? "" : LogFormat.toText(getContextNonNull(), textValue);
            if (!TextUtils.isEmpty(newText)) {
                if (!animate) {
                    textView.setVisibility(0);
                    textView.setAlpha(1.0f);
                    textView.setText(newText);
                } else if (textView.getText().toString().equals(newText)) {
                    textView.setVisibility(0);
                    textView.setAlpha(1.0f);
                } else {
                    final String str = newText;
                    // The text swap and fade-in happen in this fade-out's end callback; for
                    // example, a change from "A" to "B" fades "A" to alpha 0, then fades "B" from
                    // 0 to 1.
                    ObjectAnimator disappear = ObjectAnimator.ofFloat(textView, View.ALPHA, new float[]{0.0f});
                    disappear.addListener(new ViewAnimations.EmptyAnimatorListener() {
                        public void onAnimationEnd(Animator animation) {
                            textView.setText(str);
                            textView.setVisibility(0);
                            ObjectAnimator appear = ObjectAnimator.ofFloat(textView, View.ALPHA, new float[]{1.0f});
                            appear.addListener(new ViewAnimations.EmptyAnimatorListener() {
                                public void onAnimationEnd(Animator animation) {
                                    StdListViewItem.this.animators.remove(viewId);
                                }
                            });
                            appear.start();
                            // Replaces the finished fade-out in the map, so a later call can end
                            // the fade-in.
                            StdListViewItem.this.animators.put(viewId, appear);
                        }
                    });
                    disappear.start();
                    this.animators.put(viewId, disappear);
                }
            } else if (!animate) {
                textView.setVisibility(8);
                textView.setText("");
            } else {
                ObjectAnimator disappear2 = ObjectAnimator.ofFloat(textView, View.ALPHA, new float[]{0.0f});
                disappear2.addListener(new ViewAnimations.EmptyAnimatorListener() {
                    public void onAnimationEnd(Animator animation) {
                        // Text is cleared and the view hidden only after the fade ends, so the old
                        // text stays visible while it fades.
                        textView.setText("");
                        textView.setVisibility(8);
                        StdListViewItem.this.animators.remove(viewId);
                    }
                });
                disappear2.start();
                this.animators.put(viewId, disappear2);
            }
        }
    }

    private static void setViewVisibility(@Nullable View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void showControl(@NonNull View view) {
        // Makes the container visible, hides every control in it, then shows the given one, so
        // only the requested control remains visible after a mode change.
        this.controlsContainer.setVisibility(0);
        int count = this.controlsContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            this.controlsContainer.getChildAt(i).setVisibility(8);
        }
        view.setVisibility(0);
    }

    @NonNull
    public String getLine1() {
        // Reads the view's current text, which is still the old value during a fade-out.
        return this.line1View.getText().toString();
    }

    public boolean isChecked() {
        // False when no switch exists yet, that is, before any switch mode was set.
        return this.switchView != null && this.switchView.isChecked();
    }

    @NonNull
    public String getString(@StringRes int resId) {
        return getResources().getString(resId);
    }

    public void setLine1Value(@Nullable Object line1Text, boolean animate) {
        setTextAnimated(this.line1View, line1Text, animate);
    }

    public void setLine2Value(@Nullable Object line2Text, boolean animate) {
        setTextAnimated(this.line2View, line2Text, animate);
    }

    public void setLaunchMode() {
        this.mode = Mode.Launch;
        // Each control is created at most once and kept in the container, so switching modes back
        // and forth reuses it.
        if (this.arrowIcon == null) {
            this.arrowIcon = new ImageView(getContextNonNull());
            this.arrowIcon.setImageResource(R.drawable.ic_action_next_item);
            addToControls(this.arrowIcon);
        }
        showControl(this.arrowIcon);
        setClickable(true);
    }

    public void setNoneMode() {
        this.mode = Mode.None;
        // Hides the whole container but leaves any created controls attached for reuse by later
        // mode setters.
        setViewVisibility(this.controlsContainer, 8);
        setClickable(false);
    }

    public void setOptionsMode() {
        this.mode = Mode.Options;
        if (this.optionsLayout == null) {
            // Inflated without attaching, so addToControls can add it with its own centred params.
            this.optionsLayout = (LinearLayout) LayoutInflater.from(getContextNonNull()).inflate(R.layout.std_listview_item_options, this.controlsContainer, false);
            int count = this.optionsLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                // All option buttons start hidden; setOptionText shows each one once it has text.
                setViewVisibility((Button) this.optionsLayout.getChildAt(i), 8);
            }
            addToControls(this.optionsLayout);
        }
        showControl(this.optionsLayout);
        // The row itself is not clickable here, since selection happens through the option
        // buttons.
        setClickable(false);
    }

    public void setSensorMode() {
        this.mode = Mode.Sensor;
        if (this.sensorView == null) {
            this.sensorView = (SignalStrengthView) LayoutInflater.from(getContextNonNull()).inflate(R.layout.std_listview_item_sensor, this.controlsContainer, false);
            addToControls(this.sensorView);
        }
        showControl(this.sensorView);
        // The row is clickable in Sensor mode, but the row click listener ignores taps in this
        // mode.
        setClickable(true);
    }

    public void setSwitchMode() {
        this.mode = Mode.Switch;
        if (this.switchView == null) {
            this.switchView = new Switch(getContextNonNull());
            addToControls(this.switchView);
            // Reads checkedListener at each change rather than capturing it, which lets
            // setCheckedNoCallback silence it by clearing the field.
            this.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (StdListViewItem.this.checkedListener != null) {
                        StdListViewItem.this.checkedListener.onCheckedChanged2(StdListViewItem.this, isChecked);
                    }
                }
            });
        }
        showControl(this.switchView);
        setClickable(true);
    }

    public void setSwitchAndSelectMode() {
        // Order matters: setSwitchMode sets mode to Switch, so the mode must be overwritten
        // afterwards. In this mode a row tap goes to clickListener instead of toggling the switch.
        setSwitchMode();
        this.mode = Mode.SwitchAndSelect;
    }

    public void setValueMode() {
        this.mode = Mode.Value;
        if (this.valueView == null) {
            this.valueView = (StdTextView) LayoutInflater.from(getContextNonNull()).inflate(R.layout.std_listview_item_value, this.controlsContainer, false);
            // Applied only at creation, so the value view's caps are fixed from then on.
            this.valueView.setAllCaps(this.valueAllCaps);
            addToControls(this.valueView);
        }
        showControl(this.valueView);
        setClickable(true);
    }

    public void setChecked(boolean isChecked) {
        // No-op without a switch or when it is already in the wanted state; otherwise the change
        // is reported to checkedListener.
        if (this.switchView != null && this.switchView.isChecked() != isChecked) {
            this.switchView.setChecked(isChecked);
        }
    }

    public void setCheckedNoCallback(boolean isChecked) {
        if (this.switchView != null && this.switchView.isChecked() != isChecked) {
            // Detach the listener so this change is not reported
            CheckedChangedListener oldListener = this.checkedListener;
            this.checkedListener = null;
            this.switchView.setChecked(isChecked);
            // Restored right after, so the listener stays registered for later changes.
            this.checkedListener = oldListener;
        }
    }

    public void setIcon(@DrawableRes int resId) {
        if (this.iconView != null) {
            // 0 means no icon and hides the view, so it takes no space.
            if (resId != 0) {
                this.iconView.setVisibility(0);
                this.iconView.setImageResource(resId);
                return;
            }
            this.iconView.setVisibility(8);
        }
    }

    public void setIconSizeDp(int sizeDp) {
        if (this.iconView == null) {
            return;
        }
        int sizePx = DisplayUtils.dpToPx(getContext(), sizeDp);
        // Fresh params replace the icon's existing ones, so any rules set on the icon in the row
        // layout are not carried over.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(sizePx, sizePx);
        this.iconView.setLayoutParams(layoutParams);
    }

    public void setIconTint(@ColorRes int color) {
        if (this.iconView != null) {
            // MULTIPLY scales each pixel's colour channels by the resolved tint colour.
            this.iconView.setColorFilter(ContextCompat.getColor(getContextNonNull(), color), PorterDuff.Mode.MULTIPLY);
        }
    }

    public void setLine1(@Nullable Object line1Text) {
        // The public line setters always fade; the Value variants let callers skip the animation.
        setLine1Value(line1Text, true);
    }

    public void setLine2(@Nullable Object line2Text) {
        setLine2Value(line2Text, true);
    }

    public void setOnStdListViewItemCheckedChangedListener(@Nullable CheckedChangedListener checkedListener) {
        this.checkedListener = checkedListener;
    }

    public void setOnStdListViewItemClickListener(@Nullable ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnStdListViewItemOptionSelectedListener(OptionSelectedListener optionListener) {
        this.optionListener = optionListener;
    }

    /**
     * Switches to Options mode, clears all four slots, then fills slots from index 0; for example,
     * setOptions("A", "B") shows two buttons and hides slots 2 and 3. The options layout must have
     * a button for each option passed.
     */
    public void setOptions(@NonNull Object... options) {
        setOptionsMode();
        for (int i = 0; i < 4; i++) {
            setOptionText(i, null);
        }
        for (int i = 0; i < options.length; i++) {
            setOptionText(i, options[i]);
        }
    }

    public void setSelectedOption(int selectedOption) {
        // Only the button at selectedOption is marked selected; a value outside the range, such as
        // -1, clears the selection on every button.
        if (this.optionsLayout != null) {
            int count = this.optionsLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                ((Button) this.optionsLayout.getChildAt(i)).setSelected(i == selectedOption);
            }
        }
    }

    public void setValue(@Nullable Object value) {
        // Always fades; setValueText can skip the animation.
        setValueText(value, true);
    }

    public void setOptionText(final int position, @Nullable Object textValue) {
        // Does nothing until setOptionsMode has created the buttons.
        if (this.optionsLayout != null) {
            Context c = getContextNonNull();
            String optionText = null;
            if (textValue != null) {
                optionText = LogFormat.toText(c, textValue);
            }
            // position must be below the options layout's child count; this class uses slots 0 to
            // 3.
            Button button = (Button) this.optionsLayout.getChildAt(position);
            if (TextUtils.isEmpty(optionText)) {
                // Null, or text that formats to empty, hides the slot and drops its click
                // listener, so a hidden button reports nothing.
                button.setVisibility(8);
                button.setOnClickListener(null);
                return;
            }
            button.setVisibility(0);
            button.setText(optionText);
            // The listener captures position, so each button reports its own slot index.
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (StdListViewItem.this.optionListener != null) {
                        StdListViewItem.this.optionListener.onOptionSelected(StdListViewItem.this, position);
                    }
                }
            });
        }
    }

    public void setValueText(@Nullable Object textValue, boolean animate) {
        // Does nothing until setValueMode has created the value view.
        setTextAnimated(this.valueView, textValue, animate);
    }
}
