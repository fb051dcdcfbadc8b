/*
 * Lays a label over the left side of an edit field that spans the full width. On each measure pass
 * the field's left padding grows by the label's width, so typed text never runs under it. setIcon
 * swaps the label for a compound drawable, and clearIcon brings the label back. Because a hidden
 * label counts as zero width, the padding follows whichever of the two is shown. Subclasses reuse
 * the protected label and textField.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.util.DisplayUtils;

public class LabeledField extends RelativeLayout {
    protected TextView label;
    protected EditText textField;
    private float density = 0.0F;

    public LabeledField(Context context, EditText textField, TextView label, float density) {
        super(context);
        this.density = density;
        this.label = label;
        // The label's top, bottom and left are aligned with the text field.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_TOP, textField.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, textField.getId());
        params.addRule(RelativeLayout.ALIGN_LEFT, textField.getId());
        this.label.setLayoutParams(params);
        // The 6dp padding is rounded to the nearest pixel. For example, density 1.5 gives
        // (int)(9.5) = 9.
        this.label.setPadding((int)(6.0F * this.density + 0.5F), 0, 0, 0);
        this.label.setGravity(Gravity.CENTER);
        this.textField = textField;
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_TOP, textField.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, textField.getId());
        this.textField.setLayoutParams(params);
        this.textField.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        this.textField.setLongClickable(false);
        // The field is added before the label, so the label is drawn on top of it.
        this.addView(this.textField);
        this.addView(this.label);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The padding is read from the label's measured width, so it can only be set after
        // super.onMeasure has measured the children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int horizontalPadding = (int)DisplayUtils.dpToPx(this.getContext(), 10);
        // A GONE or INVISIBLE label adds no padding. For example, a 60 px label plus 10dp of 20 px
        // gives a left padding of 80 px.
        int labelWidth = this.label.getVisibility() == View.VISIBLE?this.label.getMeasuredWidth():0;
        this.textField.setPadding(labelWidth + horizontalPadding, 0, horizontalPadding, 0);
    }

    public EditText getTextField() {
        return this.textField;
    }

    /**
     * A null icon changes nothing and leaves the label showing.
     */
    public void setIcon(Drawable icon) {
        if(icon == null) {
            return;
        }
        // Each side is cut by 1dp, rounded. For example, density 2 subtracts (int)(2.5) = 2 px
        // from a 48 px width.
        icon.setBounds(0, 0, icon.getIntrinsicWidth() - (int)(1.0F * this.density + 0.5F), icon.getIntrinsicHeight() - (int)(1.0F * this.density + 0.5F));
        this.label.setVisibility(View.GONE);
        this.textField.setCompoundDrawables(icon, null, null, null);
    }

    public void clearIcon() {
        this.textField.setCompoundDrawables(null, null, null, null);
        this.label.setVisibility(View.VISIBLE);
    }

    /**
     * These setters only replace the fields; the views added in the constructor stay in the
     * layout.
     */
    public void setTextField(EditText textField) {
        this.textField = textField;
    }

    public TextView getLabel() {
        return this.label;
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void focusField() {
        this.textField.requestFocus();
    }
}
