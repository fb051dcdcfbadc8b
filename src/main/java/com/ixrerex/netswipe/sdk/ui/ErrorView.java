package com.ixrerex.netswipe.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.util.DisplayUtils;

/**
 * A rounded error card with a message and up to three buttons. It is built GONE and stays hidden
 * until its owner shows it.
 */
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
        // The eight radii are x/y pairs for the four corners, all set to 7dp.
        RoundRectShape shape = new RoundRectShape(new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius}, null, null);
        GradientStrokeDrawable background = new GradientStrokeDrawable(shape, Color.parseColor("#F0F0F0"), -1, (int)DisplayUtils.dpToPx(context, 2));
        LayoutParams params = new LayoutParams(-1, -2);
        // Rule 13 centers the card in its parent, with a 20dp margin on each side.
        params.addRule(13);
        params.setMargins(margin, 0, margin, 0);
        this.setLayoutParams(params);
        this.setBackgroundDrawable(background);
        this.setPadding(padding, padding, padding, padding);
        this.errorTextView = new TextView(context);
        LayoutParams textParams = new LayoutParams(-1, -2);
        textParams.addRule(10);
        textParams.setMargins((int)DisplayUtils.dpToPx(context, 10), (int)DisplayUtils.dpToPx(context, 15), (int)DisplayUtils.dpToPx(context, 10), (int)DisplayUtils.dpToPx(context, 15));
        this.errorTextView.setLayoutParams(textParams);
        this.errorTextView.setId(CardLayoutBuilder.ERROR_TEXT_ID);
        this.errorTextView.setTextColor(Color.BLACK);
        // Unit 2 is sp, so the size follows the user's font scale. Style 1 is bold, and a null
        // typeface uses the default family.
        this.errorTextView.setTextSize(2, 20.0F);
        if(typeface == null) {
            this.errorTextView.setTypeface(null, 1);
        } else {
            this.errorTextView.setTypeface(typeface, 1);
        }

        this.errorTextView.setGravity(17);
        this.addView(this.errorTextView);
        RelativeLayout buttonLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
        // Rule 3 places the button row below the message, so it depends on the message id set
        // above.
        buttonLayoutParams.addRule(3, CardLayoutBuilder.ERROR_TEXT_ID);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        this.addView(buttonLayout);
        this.rescanButton = new Button(context);
        RelativeLayout.LayoutParams rescanParams = new RelativeLayout.LayoutParams((int)DisplayUtils.dpToPx(context, 120), -2);
        // When manual entry is shown, rescan sits at the parent's left (rule 9) and manual entry
        // takes the right (rule 11). Otherwise rescan is centered (rule 14).
        if(showManualEntry) {
            rescanParams.addRule(9);
        } else {
            rescanParams.addRule(14);
        }

        this.rescanButton.setLayoutParams(rescanParams);
        this.rescanButton.setId(CardLayoutBuilder.RESCAN_BUTTON_ID);
        this.rescanButton.setText(NetswipeStrings.getString(context, "rescan_button"));
        this.rescanButton.setGravity(17);
        // Rescan and done start GONE until setRescanAndDoneVisible reveals them.
        this.rescanButton.setVisibility(View.GONE);
        if(typeface != null) {
            this.rescanButton.setTypeface(typeface);
        }

        buttonLayout.addView(this.rescanButton);
        this.doneButton = new Button(context);
        RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams((int)DisplayUtils.dpToPx(context, 120), -2);
        if(showManualEntry) {
            doneParams.addRule(9);
        } else {
            doneParams.addRule(14);
        }

        this.doneButton.setLayoutParams(doneParams);
        this.doneButton.setId(CardLayoutBuilder.DONE_BUTTON_ID);
        this.doneButton.setText(NetswipeStrings.getString(context, "done_button"));
        this.doneButton.setGravity(17);
        this.doneButton.setVisibility(View.GONE);
        if(typeface != null) {
            this.doneButton.setTypeface(typeface);
        }

        this.doneButton.setOnClickListener(new ErrorDoneClickListener(this, context));
        buttonLayout.addView(this.doneButton);
        // The manual-entry button exists only when showManualEntry is true.
        if(showManualEntry) {
            this.manualEntryButton = new Button(context);
            RelativeLayout.LayoutParams manualParams = new RelativeLayout.LayoutParams((int)DisplayUtils.dpToPx(context, 120), -2);
            manualParams.addRule(11);
            this.manualEntryButton.setLayoutParams(manualParams);
            this.manualEntryButton.setId(CardLayoutBuilder.ERROR_MANUAL_BUTTON_ID);
            this.manualEntryButton.setText(NetswipeStrings.getString(context, "manual_entry_button"));
            this.manualEntryButton.setGravity(17);
            if(typeface != null) {
                this.manualEntryButton.setTypeface(typeface);
            }

            buttonLayout.addView(this.manualEntryButton);
        }

        this.setVisibility(View.GONE);
    }

    public void setScanAgainButtonOnClickListener(View.OnClickListener listener) {
        this.rescanButton.setOnClickListener(listener);
    }

    /**
     * Requires a view built with showManualEntry; otherwise manualEntryButton is null.
     */
    public void setKeyInButtonOnClickListener(View.OnClickListener listener) {
        this.manualEntryButton.setOnClickListener(listener);
    }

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
     * Only the reference is swapped; the text view already added stays in the layout.
     */
    public void setErrorTextView(TextView errorTextView) {
        this.errorTextView = errorTextView;
    }
}
