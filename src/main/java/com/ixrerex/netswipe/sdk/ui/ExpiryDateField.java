/*
 * Splits an expiry date into separate month and year edit boxes laid over a base field, with a
 * fixed slash between them. The base field's text and hint are hidden, so it only shows the
 * background. updateCombinedText copies the two boxes into it as "MM / YY". MonthTextWatcher and
 * YearTextWatcher normalize input, move focus between the two boxes and refresh that combined
 * text. The focused flag and backgroundDrawable are shared with ExpiryFocusListener and
 * FocusResetRunnable, which keep the base background in its focused state while either box has
 * focus.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.nio.CharBuffer;

public class ExpiryDateField extends LabeledField {
    // View's state sets are protected; these copies serve the focus helpers of this package.
    static final int[] EMPTY_STATE_SET = View.EMPTY_STATE_SET;
    static final int[] ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET = View.ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET;
    EditText monthField;
    EditText yearField;
    /**
     * Shared with ExpiryFocusListener and FocusResetRunnable. It is true while the month or year
     * box has focus.
     */
    boolean focused = false;
    /**
     * Kept as a field so MonthTextWatcher can detach and reattach this exact instance around its
     * own edits.
     */
    TextWatcher monthWatcher = new MonthTextWatcher(this);
    private EditText slashField;
    private ColorStateList textColors;
    StateListDrawable backgroundDrawable;
    private TextWatcher yearWatcher = new YearTextWatcher(this);
    private OnFocusChangeListener focusListener = new ExpiryFocusListener(this);

    public ExpiryDateField(Context context, EditText text, TextView label, float density) {
        super(context, text, label, density);
        // Captured before the base text is made transparent, so setValid and the slash can still
        // use the original colors.
        this.textColors = text.getTextColors();
        this.yearField = new EditText(text.getContext());
        this.yearField.setHint("YY");
        this.yearField.setId(CardLayoutBuilder.EXPIRY_YEAR_ID);
        this.monthField = new EditText(text.getContext());
        this.monthField.setHint("MM");
        this.monthField.setId(CardLayoutBuilder.EXPIRY_MONTH_ID);
        // The year field aligns its top, bottom and right with the base field.
        LayoutParams yearParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        yearParams.addRule(RelativeLayout.ALIGN_TOP, text.getId());
        yearParams.addRule(RelativeLayout.ALIGN_BOTTOM, text.getId());
        yearParams.addRule(RelativeLayout.ALIGN_RIGHT, text.getId());
        this.yearField.setLayoutParams(yearParams);
        this.yearField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.yearField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        this.yearField.setTypeface(text.getTypeface());
        // Only ASCII digits are accepted, so the watchers never see other characters.
        this.yearField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // The year takes at most two digits.
        this.yearField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        this.yearField.setBackgroundColor(Color.TRANSPARENT);
        this.yearField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.yearField.addTextChangedListener(this.yearWatcher);
        this.yearField.setOnFocusChangeListener(this.focusListener);
        this.yearField.setOnKeyListener(new BackspaceKeyListener(this));
        LayoutParams slashParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        slashParams.addRule(RelativeLayout.ALIGN_TOP, text.getId());
        slashParams.addRule(RelativeLayout.ALIGN_BOTTOM, text.getId());
        // The slash sits left of the year field. The month field sits left of the slash and
        // is pinned to the parent's left.
        slashParams.addRule(RelativeLayout.LEFT_OF, this.yearField.getId());
        this.slashField = new EditText(text.getContext());
        this.slashField.setText("/");
        this.slashField.setEnabled(false);
        // The slash's id is the base id plus 2001, so the month's LEFT_OF rule can refer to it.
        this.slashField.setId(text.getId() + 2001);
        // The slash takes the color the base text had in its enabled, focused state.
        this.slashField.setTextColor(this.textColors.getColorForState(View.ENABLED_FOCUSED_STATE_SET, 0));
        this.slashField.setLayoutParams(slashParams);
        this.slashField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        this.slashField.setTypeface(text.getTypeface());
        this.slashField.setGravity(Gravity.CENTER);
        this.slashField.setBackgroundColor(Color.TRANSPARENT);
        // Disabled and unfocusable, the slash stays a fixed label that focus and typing skip.
        this.slashField.setFocusable(false);
        this.slashField.setPadding(0, this.slashField.getPaddingTop(), 0, this.slashField.getPaddingBottom());
        LayoutParams monthParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        monthParams.addRule(RelativeLayout.ALIGN_TOP, text.getId());
        monthParams.addRule(RelativeLayout.ALIGN_BOTTOM, text.getId());
        monthParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        monthParams.addRule(RelativeLayout.LEFT_OF, this.slashField.getId());
        this.monthField.setLayoutParams(monthParams);
        this.monthField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        this.monthField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
        this.monthField.setTypeface(text.getTypeface());
        this.monthField.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // A limit of three lets a third digit land briefly, so MonthTextWatcher can move it into
        // the year.
        this.monthField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        this.monthField.setBackgroundColor(Color.TRANSPARENT);
        this.monthField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.monthField.addTextChangedListener(this.monthWatcher);
        this.monthField.setOnFocusChangeListener(this.focusListener);
        this.addView(this.monthField);
        this.addView(this.yearField);
        this.addView(this.slashField);
        this.yearField.setLongClickable(false);
        // Long-click and the selection action mode are turned off for both boxes.
        CardLayoutBuilder.disableSelectionActionMode(this.yearField);
        this.monthField.setLongClickable(false);
        CardLayoutBuilder.disableSelectionActionMode(this.monthField);
        // The base field's background must be a StateListDrawable, or this cast throws. Its state
        // is driven by hand from here on.
        this.backgroundDrawable = (StateListDrawable)text.getBackground();
        this.backgroundDrawable.setState(EMPTY_STATE_SET);
        // An empty hint and a transparent color hide the base field's own text, leaving only its
        // background visible.
        text.setHint("");
        text.setTextColor(Color.TRANSPARENT);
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
     * CharBuffer.wrap hands the arrays to setText as character sequences without building a String
     * first.
     */
    public void setValues(char[] month, char[] year) {
        this.monthField.setText(CharBuffer.wrap(month));
        this.yearField.setText(CharBuffer.wrap(year));
        this.updateCombinedText();
    }

    /**
     * Emptying the year with setText also passes through YearTextWatcher, which moves focus to the
     * month box.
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
        // When disabled, the slash switches to the color for the selected state.
        this.slashField.setTextColor(this.textColors.getColorForState(enabled?ENABLED_FOCUSED_STATE_SET:SELECTED_STATE_SET, 0));
    }

    /**
     * Focus goes to the month box, because the base field is only a hidden holder.
     */
    @Override
    public void focusField() {
        this.monthField.requestFocus();
    }

    /**
     * The watchers still fire on these edits, so the combined text is refreshed through them.
     */
    public void resetFields() {
        this.yearField.setText("");
        this.monthField.setText("");
    }

    /**
     * When valid, the full captured ColorStateList is restored, not a single color.
     */
    public void setValid(boolean valid) {
        if(valid) {
            this.yearField.setTextColor(this.textColors);
            this.monthField.setTextColor(this.textColors);
        } else {
            this.yearField.setTextColor(Color.RED);
            this.monthField.setTextColor(Color.RED);
        }

    }
}
