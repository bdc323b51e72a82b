package com.ralrevio.support.ui.common;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.TypefaceCompat;

import com.ralrevio.crux.track.CruxUnitsUtils;
import com.ralrevio.support.view.ViewAnimations;

import java.util.ArrayList;
import java.util.List;

import app.log.Log2;
import app.log.LogFormat;
import app.util.DisplayUtils;
import app.util2.SafeList;
import com.ralrevio.boltcompanion.R;
import app.ui.dialog.FontStyles;

/**
 * Base view for a list item made of optional parts: title, line 2, line 3, detail,
 * number, value, icon, action buttons, switch, check box, chips and a dropdown.
 * Subclasses provide the layout and return the parts they contain.
 */
public abstract class UIItemView extends ConstraintLayout {
    
    @NonNull private static final String TAG = "UIItem";

    /**
     * The constructors do not call initView. A subclass calls it so that initLayout runs and the
     * parts are wired.
     */
    public UIItemView(@NonNull Context context) {
        super(context);
    }

    public UIItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public UIItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //*************************************************************************
    // listeners

    /**
     * Listens to click events on the item or one of its parts.
     */
    static public interface OnUIItemClickListener {
        void onUIItemClick(@NonNull UIItemView item);
    }

    /**
     * Listens to a check/uncheck of the item.
     */
    static public interface OnCheckedChangedListener {
        void onCheckedChanged(@NonNull UIItemView item, boolean checked);
    }

    /**
     * Listens to click events that occur on the detail text.
     */
    static public interface OnDetailClickListener {
        void onDetailClick(@NonNull UIItemView item);
    }

    /**
     * Listens to click events that occur on the icon.
     */
    static public interface OnIconClickListener {
        void onIconClick(@NonNull UIItemView item);
    }

    /**
     * Listens to the selection of a dropdown option.
     */
    static public interface OnDropdownOptionSelectedListener {
        void onOptionSelected(@NonNull DropdownOption option);
    }

    static public class UIItemEditTextListener {
        public void onEditFocusChanged(@NonNull UIItemView item, boolean hasFocus) { }
        public void onEditTextChanged(@NonNull UIItemView item, @NonNull String newValue) { }
    }

    //*************************************************************************
    // abstract methods
    //
    // These abstract methods must be implemented by extending concrete sub-classes.

    /**
     * Initialize the layout that will be the contents of this list item.
     *
     * @param context
     * @see #initView(Context context, AttributeSet attrs, int defStyle)
     */
    protected abstract void initLayout(@NonNull Context context);

    /**
     * @return The check box, or null.
     */
    @Nullable
    protected CheckBox getCheckBox() { return null; }

    /**
     * @return The left chip, or null.
     *
     * Use {@link #setOnChipLeftClickListener(OnUIItemClickListener)} and {@link #setOnChipLeftCheckedChangedListener(OnCheckedChangedListener)}
     * if you want to listen to this chip.
     */
    @Nullable
    protected UIChip getChipLeft() { return null; }

    /**
     * @return The right chip, or null.
     *
     * Use {@link #setOnChipRightClickListener(OnUIItemClickListener)} if you want to listen to
     * clicks on this chip.
     */
    @Nullable
    protected UIChip getChipRight() { return null; }

    /**
     * @return A text view for the uii_number.
     */
    @Nullable
    protected TextView getNumberTextView() { return null; }

    /**
     * @return The dropdown Spinner widget
     */
    @Nullable
    protected Spinner getSpinner() { return null; }

    /**
     * @return A text view for the uii_detail.
     */
    @Nullable
    protected TextView getDetailTextView() { return null; }

    /**
     * @return A image button for the action_icon.
     */
    @Nullable
    protected ImageButton getActionImageButton() { return null; }

    /**
     * @return A image button for the action2_icon.
     */
    @Nullable
    protected ImageButton getAction2ImageButton() { return null; }

    /**
     * @return A text view for the title.
     */
    @Nullable
    protected TextView getTitleTextView() { return null; }

    /**
     * @return A text view for line2.
     */
    @Nullable
    protected TextView getLine2TextView() { return null; }

    /**
     * @return A text view for line3.
     */
    @Nullable
    protected TextView getLine3TextView() { return null; }

    /**
     * @return A text view for the main item's value.
     */
    @Nullable
    protected TextView getValueTextView() { return null; }

    /**
     * @return A text view for the main item's value unit measure.
     */
    @Nullable
    protected TextView getValueUnitMeasureTextView() { return null; }

    /**
     * @return A Switch, or null.
     */
    @Nullable
    protected Switch getSwitch() { return null; }

    /**
     * @return A image view for the icon.
     */
    @Nullable
    protected ImageView getIconImageView() { return null; }

    //*************************************************************************
    // public methods

    /**
     * Adds an uiitem_dropdown_item (options for {@link UIItemView#getSpinner()}).
     *
     * @param option
     */
    public void addOption(@NonNull DropdownOption option) {
        options.add(option);
        updateDropdownAdapter();
    }

    /**
     * Inserts an uiitem_dropdown_item (options for {@link UIItemView#getSpinner()}).
     *
     * @param option
     */
    public void insertOption(@NonNull DropdownOption option, int index) {
        // index must lie between 0 and the current number of options, inclusive.
        options.add(index, option);
        updateDropdownAdapter();
    }

    /**
     * The order of options must match the spinner's positions. Change the list through addOption,
     * insertOption or setDropdownOptions, which rebuild the adapter.
     */
    @NonNull
    protected final SafeList<DropdownOption> options = new SafeList<>();

    //*************************************************************************
    // private methods

    private void updateDropdownAdapter() {
        Spinner spinner = getSpinner();
        if (spinner == null)
            return;

        // One label per option, in list order, so adapter position i is options index i.
        List<String> strings = new ArrayList<>();
        for (DropdownOption option : options) {
            strings.add(option.getLabel());
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContextNonNull(), R.layout.uiitem_dropdown_item, strings);
        adapter.setDropDownViewResource(R.layout.uiitem_spinner_dropdown_item);
        // A new adapter is built on every change to options, rather than the old one being
        // updated.
        spinner.setAdapter(adapter);

        adapter.notifyDataSetChanged();

        // Every rebuild resets the spinner to the first option, so adding or inserting an option
        // drops any earlier selection.
        spinner.setSelection(0);
    }

    protected void initView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        // initLayout must run first because every getter below returns views that the layout
        // creates.
        initLayout(context);

        setClickable(true);
        // This replaces any View.OnClickListener on the item. Calling View.setOnClickListener
        // later removes the toggle behaviour below.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an item click listener set, a click only goes to it. Without one, a click
                // toggles the switch and the check box, if present, which reports through the
                // checked listeners.
                if (clickListener != null) {
                    clickListener.onUIItemClick(UIItemView.this);
                } else {
                    Switch mSwitch = getSwitch();
                    if (mSwitch != null) {
                        mSwitch.setChecked(!mSwitch.isChecked());
                    }
                    CheckBox mCheckBox = getCheckBox();
                    if (mCheckBox != null) {
                        mCheckBox.setChecked(!mCheckBox.isChecked());
                    }
                }
            }
        });

        // These wrappers read checkedChangedListener at event time, so setOnCheckedChangedListener
        // takes effect without rewiring the views.
        Switch mSwitch = getSwitch();
        if (mSwitch != null) {
            mSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkedChangedListener != null) {
                        checkedChangedListener.onCheckedChanged(UIItemView.this, isChecked);
                    }
                }
            });
        }

        CheckBox mCheckBox = getCheckBox();
        if (mCheckBox != null) {
            mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkedChangedListener != null) {
                        checkedChangedListener.onCheckedChanged(UIItemView.this, isChecked);
                    }
                }
            });
        }

        TextView line2tv = getLine2TextView();
        // Edit callbacks are wired only when the layout's line 2 is an EditText. A plain TextView
        // line 2 reports no edits.
        if (line2tv instanceof EditText) {
            EditText editText = (EditText) line2tv;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(@NonNull Editable s) {
                    if (editTextListener != null) {
                        editTextListener.onEditTextChanged(UIItemView.this, s.toString());
                    }
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (editTextListener != null) {
                        editTextListener.onEditFocusChanged(UIItemView.this, hasFocus);
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME "done" is reported as a loss of focus even though the field may keep
                    // focus. Returning false lets the default editor action still run.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (editTextListener != null) {
                            editTextListener.onEditFocusChanged(UIItemView.this, false);
                        }
                    }
                    return false;
                }
            });
            // A click on the line 2 EditText goes to the item click listener. The item's own
            // toggle behaviour is not applied here.
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onUIItemClick(UIItemView.this);
                    }
                }
            });
        }

        TextView valuetv = getValueTextView();
        // The value EditText reports to the same editTextListener as line 2. The callback does not
        // say which of the two fields changed.
        if (valuetv instanceof EditText) {
            EditText editText = (EditText) valuetv;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(@NonNull Editable s) {
                    if (editTextListener != null) {
                        editTextListener.onEditTextChanged(UIItemView.this, s.toString());
                    }
                }
            });
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (editTextListener != null) {
                        editTextListener.onEditFocusChanged(UIItemView.this, hasFocus);
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (editTextListener != null) {
                            editTextListener.onEditFocusChanged(UIItemView.this, false);
                        }
                    }
                    return false;
                }
            });
        }

        Spinner spinner = getSpinner();
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Spinner positions match indexes in options because the adapter is built from
                    // options in the same order.
                    DropdownOption option = options.get(i);

                    // The option's isSelected flag decides whether line 2, value and detail are
                    // shown for this option.
                    boolean inputVisible = option.isSelected();
                    setDropdownValueInputVisible(inputVisible);

                    if (inputVisible) {
                        TextView line2tv = getLine2TextView();
                        String subtitle = option.getSubtitle();
                        // Subtitle and description only overwrite the text when the option has
                        // one. Otherwise the previous text stays.
                        if ((subtitle != null) && (line2tv != null)) {
                            line2tv.setText(subtitle);
                        }

                        TextView detailtv = getDetailTextView();
                        String desc = option.getDescription();
                        if ((desc != null) && (detailtv != null)) {
                            detailtv.setText(desc);
                        }
                    }

                    // The listener field is read at selection time. A selection made through
                    // setDropdownSelectedIndex is not reported to it.
                    boolean silent = (i == silentSelection);
                    silentSelection = AdapterView.INVALID_POSITION;
                    if (!silent && (dropdownSelectedListener != null)) {
                        dropdownSelectedListener.onOptionSelected(option);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        }

        TextView detailtv = getDetailTextView();
        if (detailtv != null) {
            detailtv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailClickListener != null) {
                        detailClickListener.onDetailClick(UIItemView.this);
                    }
                }
            });
        }

        ImageButton action2imgbtn = getAction2ImageButton();
        if (action2imgbtn != null) {
            action2imgbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action2ClickListener != null) {
                        action2ClickListener.onUIItemClick(UIItemView.this);
                    }
                }
            });
        }

        // getChipLeft returns a UIChip, which is used here as a CheckBox. The left chip reports
        // both clicks and check changes; the right chip reports only clicks.
        CheckBox leftChip = getChipLeft();
        if (leftChip != null) {
            leftChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chipLeftClickListener != null) {
                        chipLeftClickListener.onUIItemClick(UIItemView.this);
                    }
                }
            });
            leftChip.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (chipLeftCheckedListener != null) {
                        chipLeftCheckedListener.onCheckedChanged(UIItemView.this, isChecked);
                    }
                }
            });
        }

        CheckBox rightChip = getChipRight();
        if (rightChip != null) {
            rightChip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chipRightClickListener != null) {
                        chipRightClickListener.onUIItemClick(UIItemView.this);
                    }
                }
            });
        }

        // Attributes are applied last, after initLayout has created the views and the listeners
        // are in place. Without attributes, text views keep their layout state.
        if (attrs != null) {
            parseAttributes(context, attrs, defStyleAttr);
        } else {
            ImageButton act1img = getActionImageButton();
            if (act1img != null) {
                setActionClickHandler(act1img);
            }
            ImageView iconimg = getIconImageView();
            if (iconimg != null) {
                setIconClickHandler(iconimg);
            }
        }
    }

    @Nullable
    public Boolean getChecked() {
        // The switch takes priority over the check box. The result is null when the layout has
        // neither.
        Switch switchButton = getSwitch();
        if (switchButton != null) {
            return switchButton.isChecked();
        }
        CheckBox checkButton = getCheckBox();
        if (checkButton != null) {
            return checkButton.isChecked();
        }
        return null;
    }

    /**
     * Sets the action2 button icon for the item view.
     *
     * @param resid The resource reference to set. 0 hides the button
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setAction2Icon(@DrawableRes int resid) {
        ImageButton imgbtn = getAction2ImageButton();
        if (imgbtn != null) {
            if (resid == 0) {
                imgbtn.setVisibility(View.GONE);
            } else {
                imgbtn.setVisibility(View.VISIBLE);
                imgbtn.setImageResource(resid);
            }
        }
        return this;
    }

    /**
     * Sets the action2 button icon tint for the item view.
     *
     * @param colorId The color ID of this tint.
     * @return The item for chaining.
     */
    public UIItemView setAction2IconTint(@ColorRes int colorId) {
        ImageButton imgbtn = getAction2ImageButton();
        if (imgbtn == null)
            return this;

        Context ctx = getContext();
        // A colorId of 0 leaves the current tint unchanged instead of failing the color lookup.
        if ((ctx != null) && (colorId != 0)) {
            ColorStateList color = ColorStateList.valueOf
                    (ContextCompat.getColor(ctx, colorId));
            imgbtn.setImageTintList(color);
        }
        return this;
    }

    /**
     * Sets the action button icon for the item view.
     *
     * @param resid The resource reference to set. 0 hides the button
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setActionIcon(@DrawableRes int resid) {
        ImageButton imgbtn = getActionImageButton();
        if (imgbtn != null) {
            if (resid == 0) {
                imgbtn.setVisibility(View.GONE);
            } else {
                imgbtn.setVisibility(View.VISIBLE);
                imgbtn.setImageResource(resid);
            }
        }
        return this;
    }

    /**
     * Sets the action button icon tint for the item view.
     *
     * @param colorId The color ID of this tint.
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setActionIconTint(@ColorRes int colorId) {
        ImageButton imgbtn = getActionImageButton();
        if (imgbtn == null)
            return this;

        Context ctx = getContext();
        if ((ctx != null) && (colorId != 0)) {
            ColorStateList color = ColorStateList.valueOf
                    (ContextCompat.getColor(ctx, colorId));
            imgbtn.setImageTintList(color);
        }
        return this;
    }

    /**
     * Sets the visibility of the action icon.
     *
     * @param visible true to make the icon visible.
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setActionVisible(boolean visible) {
        ImageButton imgbtn = getActionImageButton();
        if (imgbtn == null)
            return this;

        if (visible) {
            imgbtn.setVisibility(View.VISIBLE);
        } else {
            imgbtn.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Sets the detail text.
     * @param obj
     * @param animate
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setDetailText(@Nullable Object obj, boolean animate) {
        updateText(getDetailTextView(), obj, animate);
        return this;
    }

    /**
     * Set the color of the detail text.
     *
     * @param colorId The color ID of this tint.
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setDetailTextColor(@ColorRes int colorId) {
        applyTextColor(colorId, getDetailTextView());
        return this;
    }

    /**
     * Sets the icon resource.
     *
     * @param resid The resource reference to set. 0 hides the icon.
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setIconResource(@DrawableRes int resid) {
        ImageView imgview = getIconImageView();
        if (imgview == null)
            return this;

        if (resid == 0) {
            imgview.setVisibility(View.GONE);
        } else {
            imgview.setVisibility(View.VISIBLE);
            imgview.setImageResource(resid);
        }
        return this;
    }

    /**
     * Changes the color of the icon resource.
     *
     * @param colorId The color ID of the tint
     * @return The item view for chaining
     */
    public UIItemView setIconTint(@ColorRes int colorId) {
        ImageView imgview = getIconImageView();
        if (imgview != null) {
            // colorId must name a color resource; unlike the action tints, 0 is not skipped here.
            Resources res = getResources();
            if (res != null) {
                imgview.setColorFilter(res.getColor(colorId));
            }
        }
        return this;
    }

    /**
     * Sets the line 2 text.
     *
     * @param obj .
     * @param animate .
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setLine2Text(@Nullable Object obj, boolean animate) {
        updateText(getLine2TextView(), obj, animate);
        return this;
    }

    /**
     * Sets the line 3 text.
     *
     * @param obj .
     * @param animate .
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setLine3Text(@Nullable Object obj, boolean animate) {
        updateText(getLine3TextView(), obj, animate);
        return this;
    }

    /**
     * Sets the click listener of the action button. The button is clickable and
     * focusable only while a listener is set.
     *
     * @param listener The listener to receive the callback, or null.
     * @return The item for chaining.
     */
    public UIItemView setActionOnClickListener(@Nullable View.OnClickListener listener) {
        ImageButton imgbtn = getActionImageButton();
        if (imgbtn == null)
            return this;

        // The button is clickable and focusable only while a listener is set, so a null listener
        // also takes it out of focus navigation.
        boolean clickable = listener != null;
        imgbtn.setClickable(clickable);
        imgbtn.setFocusable(clickable);
        imgbtn.setOnClickListener(listener);
        return this;
    }

    //*************************************************************************
    // protected methods

    /**
     * Sets the text of the view. Empty text hides the view (unless it is an EditText),
     * otherwise the view is shown. When animating, the view fades out and in.
     *
     * @param view The view to update.
     * @param obj The value to show, or null for none.
     * @param animate true to fade the change.
     */
    protected void updateText(@Nullable TextView view, @Nullable Object obj, boolean animate) {
        if (view == null)
            return;

        final int id = view.getId();
        // Views are keyed by their id, so at most one fade runs per id. Views without an id all
        // share the View.NO_ID key and can end each other's fades.
        ObjectAnimator animator = animators.get(id);
        if (animator != null) {
            // Ending a running fade jumps it to its final state and runs its end listener, so text
            // left pending by that fade is applied before the new value is handled.
            animator.end();
            // Ending a fade-out starts its fade-in, which is ended as well.
            ObjectAnimator running = animators.get(id);
            if ((running != null) && (running != animator)) {
                running.end();
            }
            animators.remove(id);
        }

        final CharSequence text = (obj == null) ? "" :
                LogFormat.toCharSequence(getContextNonNull(), obj);

        // An EditText stays visible even when empty so the user can still type into it. Any other
        // view is hidden when the text is empty.
        if (TextUtils.isEmpty(text) && !(view instanceof EditText)) {
            // No text.
            if (animate) {
                animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f);
                animator.addListener(new ViewAnimations.EmptyAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setText("");
                        view.setVisibility(View.GONE);
                        animators.remove(id);
                    }
                });
                animator.start();
                animators.put(id, animator);
            } else {
                view.setVisibility(View.GONE);
                view.setText("");
            }
        } else {
            // The view has text.
            boolean same = view.getText().toString().equals(text);
            // A fade is a fade-out to alpha 0; the end listener swaps the text, shows the view and
            // then fades it back in. The fade-in is tracked under the same id until it ends.
            if (animate) {
                if (!same) {
                    animator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f);
                    animator.addListener(new ViewAnimations.EmptyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setText(text);
                            view.setVisibility(View.VISIBLE);
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 1f);
                            fadeIn.addListener(new ViewAnimations.EmptyAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animators.remove(id);
                                }
                            });
                            fadeIn.start();
                            animators.put(id, fadeIn);
                        }
                    });
                    animator.start();
                    animators.put(id, animator);
                } else {
                    view.setVisibility(View.VISIBLE);
                    view.setAlpha(1f);
                }
            } else {
                if (!same) {
                    view.setText(text);
                }
                view.setVisibility(View.VISIBLE);
                view.setAlpha(1f);
            }
        }
    }

    protected void applyTextColor(@ColorRes int colorId, @Nullable TextView view) {
        if (view != null) {
            view.setTextColor(ContextCompat.getColor(getContextNonNull(), colorId));
        }
    }

    protected void applyTextSize(@DimenRes int dimensionId, @Nullable TextView view) {
        if (view != null) {
            Resources resources = getResources();
            if (resources != null) {
                // getDimension already returns pixels, so the size is set in PX. Using SP here
                // would scale it a second time.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(dimensionId));
            }
        }
    }

    protected void applyTypeface(@Nullable Typeface typeface, @Nullable TextView view) {
        if ((view != null) && (typeface != null)) {
            view.setTypeface(typeface);
        }
    }

    /**
     * Sets the title text.
     *
     * @param obj The value for the the list item. Typically a string
     * @param animate true to fade the text change. Setting the same text again does not animate.
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setTitleText(@Nullable Object obj, boolean animate) {
        updateText(getTitleTextView(), obj, animate);
        return this;
    }

    /**
     * Sets the color of the title text.
     *
     * @param colorId The color ID of the text.
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setTitleTextColor(@ColorRes int colorId) {
        applyTextColor(colorId, getTitleTextView());
        return this;
    }

    /**
     * Set the title size for the list.
     * @param dimensionId dimension resource ID
     * @return this item for method chaining
     */
    @NonNull
    public UIItemView setTitleTextSize(@DimenRes int dimensionId) {
        applyTextSize(dimensionId, getTitleTextView());
        return this;
    }

    @NonNull
    public Context getContextNonNull() {
        return getContext();
    }

    @Nullable
    public DropdownOption getSelectedOption() {
        return selectedOption;
    }

    @Nullable
    public CharSequence getValueText() {
        TextView tv = getValueTextView();
        if (tv != null) {
            return tv.getText();
        }
        return null;
    }

    /**
     * Sets the title typeface for the list.
     * @param resid font style, see {@link FontStyles}
     * @return this item for method chaining
     */
    public UIItemView setTitleTypeface(int resid) {
        Context ctx = getContext();
        if (ctx != null) {
            Typeface typeface = ResourcesCompat
                    .getFont(ctx, FontStyles.getFontResource(resid));
            applyTypeface(typeface, getTitleTextView());
        }
        return this;
    }

    /**
     * Set the font and size of the title
     * @param fontStyleId see {@link FontStyles}
     * @param dimensionId dimension resource ID
     * @return this item for method chaining
     */
    public UIItemView setTitleStyle(int fontStyleId, @DimenRes int dimensionId) {
        setTitleTypeface(fontStyleId);
        setTitleTextSize(dimensionId);
        return this;
    }

    /**
     * Sets the value and the unit measure text next to it.
     *
     * @param value The value to set.
     * @param units One of the {@link CruxUnitsUtils} value units ID.
     * @return The item for chaining.
     */
    @NonNull
    public UIItemView setValueText(@Nullable Object value, int units) {
        updateText(getValueTextView(), value, false);
        // Neither the value nor the unit is faded. The unit text comes from the units id through
        // CruxUnitsUtils.getStringId.
        updateText(getValueUnitMeasureTextView(), CruxUnitsUtils.getStringId(units), false);
        return this;
    }

    /**
     * Set the value text.
     * @param value The value to show.
     * @param animate True if this value should fade the old value out, then fade the new value in.
     * @return The item ui for chaining.
     */
    @NonNull
    public UIItemView setValueTextAnimated(@Nullable Object value, boolean animate) {
        updateText(getValueTextView(), value, animate);
        return this;
    }

    /**
     * Set the value unit measure text.
     * @param obj The value unit measure.
     * @param animate True if this value should fade the old value out, then fade the new value in.
     * @return The item ui for chaining.
     */
    @NonNull
    public UIItemView setValueUnitText(@Nullable Object obj, boolean animate) {
        updateText(getValueUnitMeasureTextView(), obj, animate);
        return this;
    }

    /**
     * @param isChecked
     *            The state of the switch
     */
    public void setCheckedNoCallback(boolean isChecked) {
        // The checked listener is cleared around setChecked because CompoundButton calls its
        // change listener synchronously inside setChecked. The wired listener reads the field at
        // that moment and finds it null.
        Switch switchButton = getSwitch();
        // The state is only set when it differs; setChecked with the current state calls no
        // listener anyway.
        if ((switchButton != null) && (switchButton.isChecked() != isChecked)) {
            OnCheckedChangedListener listener = checkedChangedListener;
            checkedChangedListener = null;
            switchButton.setChecked(isChecked);
            checkedChangedListener = listener;
        }
        CheckBox checkBoxButton = getCheckBox();
        if ((checkBoxButton != null) && (checkBoxButton.isChecked() != isChecked)) {
            OnCheckedChangedListener listener = checkedChangedListener;
            checkedChangedListener = null;
            checkBoxButton.setChecked(isChecked);
            checkedChangedListener = listener;
        }
    }

    /**
     * Sets the left chip, if any, without calling the listener.
     *
     * @param isChecked The state of the switch.
     */
    public void setChipLeftNoCallback(boolean isChecked) {
        CheckBox checkBoxButton = getChipLeft();
        if (checkBoxButton == null) {
            Log2.error(TAG, "setChipNoCallback no left chip");
            return;
        }

        if (checkBoxButton.isChecked() != isChecked) {
            OnCheckedChangedListener listener = chipLeftCheckedListener;
            chipLeftCheckedListener = null;
            checkBoxButton.setChecked(isChecked);
            chipLeftCheckedListener = listener;
        }
    }

    /**
     * Sets the right chip, if any, without calling the listener.
     *
     * @param isChecked The state of the switch.
     */
    public void setChipRightNoCallback(boolean isChecked) {
        CheckBox checkBoxButton = getChipRight();
        if (checkBoxButton == null) {
            Log2.error(TAG, "setChipNoCallback no right chip");
            return;
        }

        if (checkBoxButton.isChecked() != isChecked) {
            OnCheckedChangedListener listener = checkedChangedListener;
            checkedChangedListener = null;
            checkBoxButton.setChecked(isChecked);
            checkedChangedListener = listener;
        }
    }

    /**
     * Sets the options for this item. The options will populate the Spinner (if any).
     *
     * @param options The options to add to the Spinner (if any).
     */
    public void setDropdownOptions(@NonNull List<DropdownOption> options) {
        // The list passed in is copied into options; later changes to it do not reach the spinner.
        this.options.clear();
        this.options.addAll(options);
        updateDropdownAdapter();
    }

    /**
     * Change to one of the options.
     *
     * @param selectedIndex The index into options.
     */
    public void setDropdownSelectedIndex(int selectedIndex) {
        Spinner spinner = getSpinner();
        if (spinner == null) {
            Log2.error(TAG, "setDropdownSelectedIndex");
            return;
        }

        // The spinner reports a selection later, during layout, so the position is marked here and
        // that report is not passed on as a user choice.
        if (spinner.getSelectedItemPosition() != selectedIndex) {
            silentSelection = selectedIndex;
        }
        OnDropdownOptionSelectedListener listener = dropdownSelectedListener;
        dropdownSelectedListener = null;
        spinner.setSelection(selectedIndex);
        dropdownSelectedListener = listener;

        // selectedIndex must be a valid position in options. Only this method updates
        // selectedOption; selections made in the spinner itself do not.
        selectedOption = options.get(selectedIndex);
        setDropdownValueInputVisible(selectedOption.isSelected());
    }

    /***
     * Sets the selected dropdown option based on the tag.
     * @param tag The explicit tag value for this dropdown option.
     */
    public void setDropdownSelectedTag(@NonNull Object tag) {
        // The first option whose value equals tag is selected. When there is no match, an error is
        // logged and the selection is left as it is.
        for (int i=0; i < options.size(); i++) {
            DropdownOption option = options.get(i);
            // Matching uses equals on the option's value, so tag must have the same type and
            // equality as the stored values.
            if (option.getValue().equals(tag)) {
                setDropdownSelectedIndex(i);
                return;
            }
        }
        Log2.errorWithArgs(TAG, "setDropdownSelectedTag not found", tag);
    }

    /**
     * Shows/hides the controls used to enter a value for this option.
     *
     * @param visible true to have the line2 text, value text and detail text.
     */
    public void setDropdownValueInputVisible(boolean visible) {
        TextView line2tv = getLine2TextView();
        TextView valuetv = getValueTextView();
        TextView detailtv = getDetailTextView();

        // All three of line 2, value and detail must exist; if any is missing, none of them
        // changes.
        if ((line2tv == null) || (valuetv == null) || (detailtv == null))
            return;

        if (visible) {
            line2tv.setVisibility(View.VISIBLE);
            valuetv.setVisibility(View.VISIBLE);
            detailtv.setVisibility(View.VISIBLE);
        } else {
            line2tv.setVisibility(View.GONE);
            valuetv.setVisibility(View.GONE);
            detailtv.setVisibility(View.GONE);
        }
    }

    /**
     * Set the size of the icon.
     * @param iconSize in dp
     */
    public void setIconSizeDp(int iconSize) {
        ImageView imgview = getIconImageView();
        if (imgview == null)
            return;

        // set the icon to a fixed size
        int pxsize = DisplayUtils.dpToPx(getContext(), iconSize);
        ViewGroup.LayoutParams params = imgview.getLayoutParams();
        // Layout params are null until the view has been given them by a parent, and then the size
        // is left as it is.
        if (params != null) {
            params.width = pxsize;
            params.height = pxsize;
            imgview.setLayoutParams(params);
        }
    }

    /**
     * Listens for click of Line 2 text.
     *
     * @param listener The listener to receive the callback.
     */
    public void setLine2OnClickListener(@Nullable View.OnClickListener listener) {
        TextView line2tv = getLine2TextView();
        if (line2tv != null) {
            line2tv.setOnClickListener(listener);
        }
    }

    /**
     * Listens for click of Line 3 text.
     *
     * @param listener The listener to receive the callback.
     */
    public void setLine3OnClickListener(@Nullable View.OnClickListener listener) {
        TextView line3tv = getLine3TextView();
        if (line3tv != null) {
            line3tv.setOnClickListener(listener);
        }
    }

    /**
     * Sets the click listener for the action2 button.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnAction2ClickListener(@Nullable OnUIItemClickListener listener) {
        action2ClickListener = listener;
    }

    /**
     * Sets the check changed listener for the checkbox or toggle.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnCheckedChangedListener(@Nullable OnCheckedChangedListener listener) {
        checkedChangedListener = listener;
    }

    /**
     * Sets the check changed listener for the left chip.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnChipLeftCheckedChangedListener(@Nullable OnCheckedChangedListener listener) {
        chipLeftCheckedListener = listener;
    }

    /**
     * Sets the click listener for the left chip.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnChipLeftClickListener(@Nullable OnUIItemClickListener listener) {
        chipLeftClickListener = listener;
    }

    /**
     * Sets the click listener for the right chip.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnChipRightClickListener(@Nullable OnUIItemClickListener listener) {
        chipRightClickListener = listener;
    }

    /**
     * Sets the click listener for the item, its action button and its line 2 edit text.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnClickListener(@Nullable OnUIItemClickListener listener) {
        // This overloads View.setOnClickListener. A bare null argument is ambiguous between the
        // two and needs a cast. The wired click handlers read this field on each click.
        clickListener = listener;
    }

    /**
     * Listens for click of the detail text string.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnDetailClickListener(@Nullable OnDetailClickListener listener) {
        detailClickListener = listener;
    }

    /**
     * Listens for the selection of a dropdown option.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnDropdownOptionSelectedListener(@Nullable OnDropdownOptionSelectedListener listener) {
        dropdownSelectedListener = listener;
    }

    /**
     * Listens for click of Icon image.
     *
     * @param listener The listener to receive the callback.
     */
    public void setOnIconClickListener(@Nullable OnIconClickListener listener) {
        iconClickListener = listener;
    }

    /**
     * Sets a callback for when the UIItemView EditText changes.
     *
     * @param listener The listener to receive the callbacks.
     */
    public void setOnUIItemEditTextChangedListener(@Nullable UIItemEditTextListener listener) {
        editTextListener = listener;
    }

    /**
     * Set the title weight for the list item.
     *
     * @param bold The weight of the text
     */
    public void setTitleBold(boolean bold) {
        TextView view = getTitleTextView();
        if (view == null)
            return;

        if (bold) {
            // setTypeface(tf, BOLD) derives a bold face from the current typeface.
            view.setTypeface(view.getTypeface(), Typeface.BOLD);
        } else {
            // setTypeface(tf, NORMAL) keeps tf as it is, so a typeface that is already bold would
            // stay bold. Typeface.create(..., NORMAL) first gives a non-bold face.
            view.setTypeface(Typeface.create(view.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        }
    }

    /**
     * Listens for click of Title text.
     *
     * @param listener The listener to receive the callback.
     */
    public void setTitleOnClickListener(@Nullable View.OnClickListener listener) {
        TextView tv = getTitleTextView();
        if (tv != null) {
            tv.setOnClickListener(listener);
        }
    }

    /**
     * For UIItems with a value text field, make it have a specific input type.
     *
     * @param editTextInputTypeIdentifier - the input type of the value EditText
     */
    public void setValueInputType(int editTextInputTypeIdentifier) {
        TextView value = getValueTextView();
        if (value instanceof EditText) {
            value.setInputType(editTextInputTypeIdentifier);
        }
    }

    //*************************************************************************
    // private fields

    @Nullable
    private OnUIItemClickListener clickListener;
    @Nullable
    private UIItemEditTextListener editTextListener;
    @Nullable
    private OnCheckedChangedListener checkedChangedListener;
    @Nullable
    private OnCheckedChangedListener chipLeftCheckedListener;
    @Nullable
    private OnDetailClickListener detailClickListener;
    @Nullable
    private OnUIItemClickListener action2ClickListener;
    @Nullable
    private OnUIItemClickListener chipLeftClickListener;
    @Nullable
    private OnUIItemClickListener chipRightClickListener;
    @Nullable
    private OnIconClickListener iconClickListener;
    @Nullable
    private OnDropdownOptionSelectedListener dropdownSelectedListener;

    @Nullable
    private DropdownOption selectedOption;

    private int silentSelection = AdapterView.INVALID_POSITION;

    @NonNull
    private final SparseArray<ObjectAnimator> animators = new SparseArray<>();

    @SuppressLint("RestrictedApi")
    private void applyTextAttributes(@NonNull Context context, @NonNull TypedArray a) {
        Resources res = getResources();

        TextView titleTextView = getTitleTextView();
        if (titleTextView != null) {
            // An absent title attribute gives null, which hides the title view.
            updateText(titleTextView, a.getText(R.styleable.UIItem_uii_title), false);

            titleTextView.setAllCaps(a.getBoolean(R.styleable.UIItem_uii_title_all_caps, false));

            // -1 marks an absent font attribute. Otherwise the font is loaded from the FontStyles
            // resource and path for that id.
            int fontId = a.getInt(R.styleable.UIItem_uii_title_font, -1);
            if (fontId != -1) {
                Typeface typeface = TypefaceCompat.createFromResourcesFontFile
                        (context, res, FontStyles.getFontResource(fontId), FontStyles.getFontAsset(fontId), 0);
                if (typeface != null) {
                    titleTextView.setTypeface(typeface);
                }
            }

            boolean titleBold = a.getBoolean(R.styleable.UIItem_uii_title_bold, false);
            boolean titleItalic = a.getBoolean(R.styleable.UIItem_uii_title_italic, false);
            // Bold and italic are applied on top of the typeface chosen above, so the font
            // attribute must be handled first.
            if (titleBold && titleItalic) {
                titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD_ITALIC);
            } else if (titleBold) {
                titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
            } else if (titleItalic) {
                titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.ITALIC);
            }

            titleTextView.setTextColor(
                    a.getColor(R.styleable.UIItem_uii_title_color,
                            res.getColor(R.color.grey_1)));
        }

        TextView line2TextView = getLine2TextView();
        if (line2TextView != null) {
            updateText(line2TextView, a.getText(R.styleable.UIItem_uii_line2), false);

            line2TextView.setAllCaps(a.getBoolean(R.styleable.UIItem_uii_line2_all_caps, false));

            int fontId = a.getInt(R.styleable.UIItem_uii_line2_font, -1);
            if (fontId != -1) {
                Typeface typeface = TypefaceCompat.createFromResourcesFontFile
                        (context, res, FontStyles.getFontResource(fontId), FontStyles.getFontAsset(fontId), 0);
                if (typeface != null) {
                    line2TextView.setTypeface(typeface);
                }
            }

            boolean titleBold = a.getBoolean(R.styleable.UIItem_uii_line2_bold, false);
            boolean titleItalic = a.getBoolean(R.styleable.UIItem_uii_line2_italic, false);
            if (titleBold && titleItalic) {
                line2TextView.setTypeface(line2TextView.getTypeface(), Typeface.BOLD_ITALIC);
            } else if (titleBold) {
                line2TextView.setTypeface(line2TextView.getTypeface(), Typeface.BOLD);
            } else if (titleItalic) {
                line2TextView.setTypeface(line2TextView.getTypeface(), Typeface.ITALIC);
            }

            line2TextView.setTextColor(
                    a.getColor(R.styleable.UIItem_uii_line2_color,
                            res.getColor(R.color.grey_2)));

            // Only an EditText line 2 takes a hint and input type. It is kept visible even without
            // line 2 text so it can be typed into.
            if (line2TextView instanceof EditText) {
                line2TextView.setVisibility(View.VISIBLE);

                CharSequence hint = a.getText(R.styleable.UIItem_uii_line2_hint);
                if (hint != null) {
                    line2TextView.setHint(hint);
                }

                // android:inputType is read from this view's attributes and applied to line 2
                // only. -1 means it was not given.
                int inputType = a.getInt(R.styleable.UIItem_android_inputType, -1);
                if (inputType != -1) {
                    line2TextView.setInputType(inputType);
                }
            }
        }

        TextView line3TextView = getLine3TextView();
        if (line3TextView != null) {
            updateText(line3TextView, a.getText(R.styleable.UIItem_uii_line3), false);

            line3TextView.setAllCaps(a.getBoolean(R.styleable.UIItem_uii_line3_all_caps, false));

            int fontId = a.getInt(R.styleable.UIItem_uii_line3_font, -1);
            if (fontId != -1) {
                Typeface typeface = TypefaceCompat.createFromResourcesFontFile
                        (context, res, FontStyles.getFontResource(fontId), FontStyles.getFontAsset(fontId), 0);
                if (typeface != null) {
                    line3TextView.setTypeface(typeface);
                }
            }

            boolean titleBold = a.getBoolean(R.styleable.UIItem_uii_line3_bold, false);
            boolean titleItalic = a.getBoolean(R.styleable.UIItem_uii_line3_italic, false);
            if (titleBold && titleItalic) {
                line3TextView.setTypeface(line3TextView.getTypeface(), Typeface.BOLD_ITALIC);
            } else if (titleBold) {
                line3TextView.setTypeface(line3TextView.getTypeface(), Typeface.BOLD);
            } else if (titleItalic) {
                line3TextView.setTypeface(line3TextView.getTypeface(), Typeface.ITALIC);
            }

            line3TextView.setTextColor(
                    a.getColor(R.styleable.UIItem_uii_line3_color,
                            res.getColor(R.color.grey_2)));
        }

        TextView detailTextView = getDetailTextView();
        if (detailTextView != null) {
            updateText(detailTextView, a.getText(R.styleable.UIItem_uii_detail), false);

            detailTextView.setAllCaps(a.getBoolean(R.styleable.UIItem_uii_detail_all_caps, false));

            int fontId = a.getInt(R.styleable.UIItem_uii_detail_font, -1);
            if (fontId != -1) {
                Typeface typeface = TypefaceCompat.createFromResourcesFontFile
                        (context, res, FontStyles.getFontResource(fontId), FontStyles.getFontAsset(fontId), 0);
                if (typeface != null) {
                    detailTextView.setTypeface(typeface);
                }
            }

            boolean titleBold = a.getBoolean(R.styleable.UIItem_uii_detail_bold, false);
            boolean titleItalic = a.getBoolean(R.styleable.UIItem_uii_detail_italic, false);
            if (titleBold && titleItalic) {
                detailTextView.setTypeface(detailTextView.getTypeface(), Typeface.BOLD_ITALIC);
            } else if (titleBold) {
                detailTextView.setTypeface(detailTextView.getTypeface(), Typeface.BOLD);
            } else if (titleItalic) {
                detailTextView.setTypeface(detailTextView.getTypeface(), Typeface.ITALIC);
            }

            detailTextView.setTextColor(
                    a.getColor(R.styleable.UIItem_uii_detail_color,
                            res.getColor(R.color.grey_3)));
        }

        TextView numberTextView = getNumberTextView();
        if (numberTextView != null) {
            updateText(numberTextView, a.getText(R.styleable.UIItem_uii_number), false);
        }

        ImageButton act1img = getActionImageButton();
        if (act1img != null) {
            // A missing action icon attribute gives a null drawable, which clears any image set by
            // the layout.
            Drawable drawable = a.getDrawable(R.styleable.UIItem_uii_action_icon);
            act1img.setImageDrawable(drawable);
            act1img.setAlpha(1f);

            int tint = a.getColor(R.styleable.UIItem_uii_action_icon_tint, -1);
            if (a.hasValue(R.styleable.UIItem_uii_action_icon_tint)) {
                act1img.setColorFilter(tint);
            }

            // A click on the action button goes to the item click listener.
            // setActionOnClickListener replaces this handler.
            setActionClickHandler(act1img);
        }

        ImageButton act2img = getAction2ImageButton();
        if (act2img != null) {
            Drawable drawable = a.getDrawable(R.styleable.UIItem_uii_action2_icon);
            // Action 2 is only shown when an icon is given. Otherwise its visibility stays as the
            // layout set it.
            if (drawable != null) {
                act2img.setVisibility(View.VISIBLE);
                act2img.setImageDrawable(drawable);
                act2img.setAlpha(1f);
            }
        }

        ImageView iconimg = getIconImageView();
        if (iconimg != null) {
            Drawable drawable = a.getDrawable(R.styleable.UIItem_uii_icon);
            if (drawable != null) {
                iconimg.setImageDrawable(drawable);
            }

            // The icon's click handler reads iconClickListener at click time, so the listener can
            // be set after construction.
            setIconClickHandler(iconimg);

            int tint = a.getColor(R.styleable.UIItem_uii_icon_tint, -1);
            if (a.hasValue(R.styleable.UIItem_uii_icon_tint)) {
                iconimg.setColorFilter(tint);
            }
        }
    }

    private void setActionClickHandler(@NonNull ImageButton act1img) {
        act1img.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onUIItemClick(UIItemView.this);
                }
            }
        });
    }

    private void setIconClickHandler(@NonNull ImageView iconimg) {
        iconimg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iconClickListener != null) {
                    iconClickListener.onIconClick(UIItemView.this);
                }
            }
        });
    }

    private void parseAttributes(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle) {
        // defStyleAttr supplies theme defaults, and there is no default style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UIItem, defStyle, 0);
        applyTextAttributes(context, a);
        // The TypedArray is recycled once all attributes are read and must not be used afterwards.
        a.recycle();
    }

}
