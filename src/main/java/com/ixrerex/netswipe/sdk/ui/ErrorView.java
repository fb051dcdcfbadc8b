/*
 * Builds an error card in code: a rounded, stroked box with a bold, centered message and a row of
 * buttons below it. The card starts GONE. The message view is reached through getErrorTextView,
 * and setRescanAndDoneVisible picks which of rescan and done are shown. Done always sends the done
 * broadcast. Rescan and manual entry get their click listeners from the caller through the two
 * setters. The showManualEntry flag passed to the constructor decides whether a manual entry
 * button exists and how the other two buttons are placed.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.util.DisplayUtils;

public class ErrorView extends RelativeLayout {
    private TextView errorTextView;
    private Button rescanButton;
    private Button doneButton;
    private Button manualEntryButton;

    public ErrorView(Context context, boolean showManualEntry, Typeface typeface) {
        super(context);
        float cornerRadius = DisplayUtils.dpToPx(context, 7);
        int margin = (int)DisplayUtils.dpToPx(context, 20);
        int padding = (int)DisplayUtils.dpToPx(context, 20);
        // Eight values give an x and a y radius for each of the four corners, so all corners round
        // by the same 7dp amount. The null inner arguments make the shape a filled rectangle with
        // no hole.
        RoundRectShape shape = new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
        // The stroke width is 2dp converted to pixels, cast down to an int.
        GradientStrokeDrawable background = new GradientStrokeDrawable(shape, Color.parseColor("#F0F0F0"), Color.WHITE, (int)DisplayUtils.dpToPx(context, 2));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The card is centered in its parent, with a 20dp margin on each side.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.setMargins(margin, 0, margin, 0);
        this.setLayoutParams(params);
        this.setBackgroundDrawable(background);
        // The 20dp inner padding keeps the message and buttons off the stroked border.
        this.setPadding(padding, padding, padding, padding);
        this.errorTextView = new TextView(context);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        textParams.setMargins((int)DisplayUtils.dpToPx(context, 10), (int)DisplayUtils.dpToPx(context, 15), (int)DisplayUtils.dpToPx(context, 10), (int)DisplayUtils.dpToPx(context, 15));
        this.errorTextView.setLayoutParams(textParams);
        // The id must be set before the button row is laid out, because the row's BELOW rule
        // refers to it.
        this.errorTextView.setId(CardLayoutBuilder.ERROR_TEXT_ID);
        this.errorTextView.setTextColor(Color.BLACK);
        // The size is in sp, so it follows the user's font scale. A null typeface uses the default
        // family.
        this.errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
        if(typeface == null) {
            this.errorTextView.setTypeface(null, Typeface.BOLD);
        } else {
            this.errorTextView.setTypeface(typeface, Typeface.BOLD);
        }

        this.errorTextView.setGravity(Gravity.CENTER);
        this.addView(this.errorTextView);
        RelativeLayout buttonLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The button row sits below the message, so it depends on the message id set above.
        buttonLayoutParams.addRule(RelativeLayout.BELOW, CardLayoutBuilder.ERROR_TEXT_ID);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        this.addView(buttonLayout);
        this.rescanButton = new Button(context);
        // Each button is a fixed 120dp wide, so the left and right buttons do not stretch to fill
        // the row.
        RelativeLayout.LayoutParams rescanParams = new RelativeLayout.LayoutParams((int)DisplayUtils.dpToPx(context, 120), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // When manual entry is shown, rescan sits at the parent's left and manual entry takes the
        // right. Otherwise rescan is centered.
        if(showManualEntry) {
            rescanParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            rescanParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        this.rescanButton.setLayoutParams(rescanParams);
        this.rescanButton.setId(CardLayoutBuilder.RESCAN_BUTTON_ID);
        this.rescanButton.setText(NetswipeStrings.getString(context, "rescan_button"));
        this.rescanButton.setGravity(Gravity.CENTER);
        // Rescan and done start hidden until setRescanAndDoneVisible shows them.
        this.rescanButton.setVisibility(View.GONE);
        if(typeface != null) {
            this.rescanButton.setTypeface(typeface);
        }

        buttonLayout.addView(this.rescanButton);
        this.doneButton = new Button(context);
        RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams((int)DisplayUtils.dpToPx(context, 120), RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Done gets the same placement rule as rescan, so in either layout the two share one slot.
        if(showManualEntry) {
            doneParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            doneParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }

        this.doneButton.setLayoutParams(doneParams);
        this.doneButton.setId(CardLayoutBuilder.DONE_BUTTON_ID);
        this.doneButton.setText(NetswipeStrings.getString(context, "done_button"));
        this.doneButton.setGravity(Gravity.CENTER);
        this.doneButton.setVisibility(View.GONE);
        if(typeface != null) {
            this.doneButton.setTypeface(typeface);
        }

        // Done's listener is fixed here, unlike rescan and manual entry, which the caller wires.
        this.doneButton.setOnClickListener(new ErrorDoneClickListener(this, context));
        buttonLayout.addView(this.doneButton);
        // With the flag false, manualEntryButton stays null.
        if(showManualEntry) {
            this.manualEntryButton = new Button(context);
            RelativeLayout.LayoutParams manualParams = new RelativeLayout.LayoutParams((int)DisplayUtils.dpToPx(context, 120), RelativeLayout.LayoutParams.WRAP_CONTENT);
            manualParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.manualEntryButton.setLayoutParams(manualParams);
            this.manualEntryButton.setId(CardLayoutBuilder.ERROR_MANUAL_BUTTON_ID);
            this.manualEntryButton.setText(NetswipeStrings.getString(context, "manual_entry_button"));
            this.manualEntryButton.setGravity(Gravity.CENTER);
            if(typeface != null) {
                this.manualEntryButton.setTypeface(typeface);
            }

            buttonLayout.addView(this.manualEntryButton);
        }

        // The whole card starts hidden, so a caller must make it visible to show an error.
        this.setVisibility(View.GONE);
    }

    public void setScanAgainButtonOnClickListener(View.OnClickListener listener) {
        this.rescanButton.setOnClickListener(listener);
    }

    /**
     * The manual entry button exists only when the view was built with showManualEntry true, so
     * this may only be called then.
     */
    public void setKeyInButtonOnClickListener(View.OnClickListener listener) {
        this.manualEntryButton.setOnClickListener(listener);
    }

    /**
     * Each flag maps to VISIBLE or GONE. GONE also frees the button's space in the row.
     */
    public void setRescanAndDoneVisible(boolean rescanVisible, boolean doneVisible) {
        if(rescanVisible) {
            this.rescanButton.setVisibility(View.VISIBLE);
        } else {
            this.rescanButton.setVisibility(View.GONE);
        }

        if(doneVisible) {
            this.doneButton.setVisibility(View.VISIBLE);
        } else {
            this.doneButton.setVisibility(View.GONE);
        }

    }

    public TextView getErrorTextView() {
        return this.errorTextView;
    }

    /**
     * This only replaces the field; the view added in the constructor stays in the layout.
     */
    public void setErrorTextView(TextView errorTextView) {
        this.errorTextView = errorTextView;
    }
}
