package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.CharBuffer;

/**
 * Expiry input made of separate month and year fields drawn over the base text field. The base
 * field holds the combined "MM / YY" text in a transparent color.
 */
public class ExpiryDateField extends LabeledField {
    // View's state sets are protected; these copies serve the focus helpers of this package.
    static final int[] EMPTY_STATE_SET = View.EMPTY_STATE_SET;
    static final int[] ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
    EditText monthField;
    EditText yearField;
    boolean focused = false;
    TextWatcher monthWatcher = new MonthTextWatcher(this);
    private EditText slashField;
    private ColorStateList textColors;
    StateListDrawable backgroundDrawable;
    private TextWatcher yearWatcher = new YearTextWatcher(this);
    private OnFocusChangeListener focusListener = new ExpiryFocusListener(this);

    public ExpiryDateField(Context context, EditText text, TextView label, float density) {
        super(context, text, label, density);
        this.textColors = text.getTextColors();
        this.yearField = new EditText(text.getContext());
        this.yearField.setHint("YY");
        this.yearField.setId(CardLayoutBuilder.EXPIRY_YEAR_ID);
        this.monthField = new EditText(text.getContext());
        this.monthField.setHint("MM");
        this.monthField.setId(CardLayoutBuilder.EXPIRY_MONTH_ID);
        // The year field aligns its top, bottom and right (rules 6, 8, 7) with the base field.
        // Gravity 19 is left plus vertical center.
        LayoutParams yearParams = new LayoutParams(-2, -2);
        yearParams.addRule(6, text.getId());
        yearParams.addRule(8, text.getId());
        yearParams.addRule(7, text.getId());
        this.yearField.setLayoutParams(yearParams);
        this.yearField.setGravity(19);
        this.yearField.setTextSize(2, 18.0F);
        this.yearField.setTypeface(text.getTypeface());
        this.yearField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // The year takes at most two digits. IME option 5 is the "next" action.
        this.yearField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        this.yearField.setBackgroundColor(0);
        this.yearField.setImeOptions(5);
        this.yearField.addTextChangedListener(this.yearWatcher);
        this.yearField.setOnFocusChangeListener(this.focusListener);
        this.yearField.setOnKeyListener(new BackspaceKeyListener(this));
        LayoutParams slashParams = new LayoutParams(-2, -2);
        slashParams.addRule(6, text.getId());
        slashParams.addRule(8, text.getId());
        // Rule 0 puts the slash left of the year field. The month field sits left of the slash and
        // is pinned to the parent's left.
        slashParams.addRule(0, this.yearField.getId());
        this.slashField = new EditText(text.getContext());
        this.slashField.setText("/");
        this.slashField.setEnabled(false);
        this.slashField.setId(text.getId() + 2001);
        this.slashField.setTextColor(this.textColors.getColorForState(View.ENABLED_FOCUSED_STATE_SET, 0));
        this.slashField.setLayoutParams(slashParams);
        this.slashField.setTextSize(2, 18.0F);
        this.slashField.setTypeface(text.getTypeface());
        this.slashField.setGravity(17);
        this.slashField.setBackgroundColor(0);
        this.slashField.setFocusable(false);
        this.slashField.setPadding(0, this.slashField.getPaddingTop(), 0, this.slashField.getPaddingBottom());
        LayoutParams monthParams = new LayoutParams(-2, -2);
        monthParams.addRule(6, text.getId());
        monthParams.addRule(8, text.getId());
        monthParams.addRule(9);
        monthParams.addRule(0, this.slashField.getId());
        this.monthField.setLayoutParams(monthParams);
        this.monthField.setGravity(21);
        this.monthField.setTextSize(2, 18.0F);
        this.monthField.setTypeface(text.getTypeface());
        this.monthField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // Three characters are allowed so MonthTextWatcher can carry a third digit into the year
        // field.
        this.monthField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        this.monthField.setBackgroundColor(0);
        this.monthField.setImeOptions(5);
        this.monthField.addTextChangedListener(this.monthWatcher);
        this.monthField.setOnFocusChangeListener(this.focusListener);
        this.addView(this.monthField);
        this.addView(this.yearField);
        this.addView(this.slashField);
        this.yearField.setLongClickable(false);
        CardLayoutBuilder.disableSelectionActionMode(this.yearField);
        this.monthField.setLongClickable(false);
        CardLayoutBuilder.disableSelectionActionMode(this.monthField);
        // The base field's background must be a StateListDrawable or this cast throws. The focus
        // listener then drives its state.
        this.backgroundDrawable = (StateListDrawable)text.getBackground();
        this.backgroundDrawable.setState(EMPTY_STATE_SET);
        // An empty hint and color 0 hide the base field's own text, leaving only its background
        // visible.
        text.setHint("");
        text.setTextColor(0);
    }

    // Mirrors month and year into the hidden combined text field.
    final void updateCombinedText() {
        StringBuilder builder;
        (builder = new StringBuilder()).append(this.monthField.getText());
        builder.append(" / ");
        builder.append(this.yearField.getText());
        this.textField.setText(builder);
    }

    /**
     * The text passes through the active watchers. A single month digit from 2 to 9 is
     * zero-padded, and focus moves to the year field.
     */
    public void setValues(char[] month, char[] year) {
        this.monthField.setText(CharBuffer.wrap(month));
        this.yearField.setText(CharBuffer.wrap(year));
        this.updateCombinedText();
    }

    /**
     * Clearing a non-empty year also moves focus to the month field through YearTextWatcher.
     */
    public void clearValues() {
        this.monthField.setText("");
        this.yearField.setText("");
        this.updateCombinedText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.monthField.setEnabled(enabled);
        this.yearField.setEnabled(enabled);
        this.textField.setEnabled(enabled);
        // The slash takes the base field's enabled-focused color when enabled and its selected
        // color when disabled.
        this.slashField.setTextColor(this.textColors.getColorForState(enabled?ENABLED_FOCUSED_STATE_SET:SELECTED_STATE_SET, 0));
    }

    @Override
    public void focusField() {
        this.monthField.requestFocus();
    }

    /**
     * The watchers still fire here: the combined text is refreshed, and clearing a non-empty year
     * requests focus on the month field.
     */
    public void resetFields() {
        this.yearField.setText("");
        this.monthField.setText("");
    }

    public void setValid(boolean valid) {
        if(valid) {
            this.yearField.setTextColor(this.textColors);
            this.monthField.setTextColor(this.textColors);
        } else {
            // -65536 is opaque red (0xFFFF0000).
            this.yearField.setTextColor(-65536);
            this.monthField.setTextColor(-65536);
        }

    }
}
