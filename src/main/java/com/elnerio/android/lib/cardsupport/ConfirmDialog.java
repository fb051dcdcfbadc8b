/*
 * Builds a title-less Android dialog entirely in code, in one of two layouts: an error prompt that
 * shows a message and asks whether to use a different fund source, or a delete prompt that shows a
 * fund source's icon and a short label. Both constructors overwrite the static dialog and
 * fundSource fields. The static show, dismiss, isShowing and setOnDismissListener methods, and the
 * Yes and No listeners in this package, therefore act on the most recently constructed instance. A
 * constructor must run before show, dismiss or setOnDismissListener is called, because only
 * isShowing checks for a missing dialog.
 */
package com.elnerio.android.lib.cardsupport;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.CreditCardFundSource;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.model.QiwiPaymentMethod;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.GradientButtonDrawable;

public final class ConfirmDialog {
    /**
     * Static and shared with NoClickListener, YesClickListener and the static methods below. Each
     * new ConfirmDialog replaces it, so an earlier dialog can no longer be reached through this
     * class.
     */
    static Dialog dialog;
    private static String message;
    /**
     * Fund source the prompt is about. YesDismissListener compares its id with the session's fund
     * sources after Yes is pressed, so both constructors set it before any button can be pressed.
     */
    static FundSource fundSource;
    private LinearLayout contentLayout;
    private LinearLayout.LayoutParams contentParams;

    /**
     * Error variant: a header row with the icon and the error title, a divider, the given message,
     * a prompt string, and No and Yes buttons wired to NoClickListener and YesClickListener.
     */
    public ConfirmDialog(String errorMessage, FundSource source, Context context) {
        fundSource = source;
        message = errorMessage;
        dialog = new Dialog(context);
        // Runs before any content is added, because Dialog.requestWindowFeature fails once content
        // has been set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The 10 dp value is used for the layout padding and again as the gap between the two
        // buttons.
        int padding = DimenUtils.dpToPx(10);
        contentLayout.setBackgroundColor(0xffeeeeee);
        contentLayout.setPadding(padding, padding, padding, padding);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout headLine = new LinearLayout(context);
        headLine.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams headLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headLineParams.bottomMargin = DimenUtils.dpToPx(5);
        contentLayout.addView(headLine, headLineParams);
        TextView headText = new TextView(context);
        headText.setTextColor(0xff221f1f);
        headText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headText.setText(ResourceLoader.getString(R.string.error));
        LinearLayout.LayoutParams headTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headTextParams.leftMargin = DimenUtils.dpToPx(10);
        headTextParams.rightMargin = DimenUtils.dpToPx(10);
        ImageView errorIcon = new ImageView(context);
        errorIcon.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_error_gray));
        // The icon is always drawn at 30 by 30 dp, whatever the size of the bitmap.
        LinearLayout.LayoutParams errorIconParams = new LinearLayout.LayoutParams(DimenUtils.dpToPx(30), DimenUtils.dpToPx(30));
        // in RTL languages the text goes to the right of the icon,
        // otherwise the icon comes first
        if (CheckoutSession.getInstance().isRtlLanguage()) {
            // Gravity on the header's own params aligns the header row inside the vertical content
            // layout, pulling it to one side even though the layout centers its children.
            headLineParams.gravity = Gravity.RIGHT;
            headLine.addView(headText, headTextParams);
            headLine.addView(errorIcon, errorIconParams);
        } else {
            headLineParams.gravity = Gravity.LEFT;
            headLine.addView(errorIcon, errorIconParams);
            headLine.addView(headText, headTextParams);
        }
        LinearLayout line = new LinearLayout(context);
        line.setBackgroundColor(0xff221f1f);
        // The height 2 is raw pixels, not dp, so the divider does not scale with screen density
        // the way the dp-based margins do.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        contentLayout.addView(line, lineParams);
        TextView errorText = new TextView(context);
        errorText.setTextColor(0xff221f1f);
        errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        errorText.setText(errorMessage);
        LinearLayout.LayoutParams errorTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        errorTextParams.bottomMargin = DimenUtils.dpToPx(10);
        errorTextParams.topMargin = DimenUtils.dpToPx(5);
        contentLayout.addView(errorText, errorTextParams);
        TextView textView = new TextView(context);
        textView.setTextColor(0xff221f1f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setText(ResourceLoader.getString(R.string.use_different_fs));
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.bottomMargin = DimenUtils.dpToPx(10);
        contentLayout.addView(textView, textViewParams);
        LinearLayout buttonsLay = new LinearLayout(context);
        LinearLayout.LayoutParams buttonsLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLay.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLay.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.addView(buttonsLay, buttonsLayParams);
        ActionButton okButton = new ActionButton(context);
        // Both buttons have weight 1 in a MATCH_PARENT row, so they split the remaining width
        // equally.
        LinearLayout.LayoutParams okButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Only Yes gets a left margin, and it sits to the right of No, so this margin is the
        // single gap between the buttons.
        okButtonParams.leftMargin = padding;
        okButton.setText(ResourceLoader.getString(R.string.yes));
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        okButton.setTextColor(0xffffffff);
        okButton.setTypeface(Typeface.DEFAULT_BOLD);
        okButton.setGravity(Gravity.CENTER);
        // YesClickListener installs its own dismiss listener before dismissing, which replaces any
        // listener set earlier through setOnDismissListener.
        okButton.setOnClickListener(new YesClickListener(this));
        Button wrongButton = new Button(context);
        LinearLayout.LayoutParams wrongButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        wrongButton.setText(ResourceLoader.getString(R.string.no));
        wrongButton.setBackgroundDrawable(new GradientButtonDrawable());
        wrongButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        wrongButton.setTextColor(0xffffffff);
        wrongButton.setTypeface(Typeface.DEFAULT_BOLD);
        wrongButton.setGravity(Gravity.CENTER);
        wrongButton.setOnClickListener(new NoClickListener(this));
        // No is added first, so No is always on the left and Yes on the right. Unlike the header,
        // the button order does not follow RTL.
        buttonsLay.addView(wrongButton, wrongButtonParams);
        buttonsLay.addView(okButton, okButtonParams);
        // Wrap-content params let the dialog size itself to the built layout.
        dialog.addContentView(contentLayout, contentParams);
    }

    /**
     * Delete variant: a title, a row with the fund source's small icon and a label, and No and Yes
     * buttons wired straight to the caller's listeners. The message field is left as it was.
     */
    public ConfirmDialog(Context context, FundSource source, OnClickListener yesListener, OnClickListener noListener) {
        fundSource = source;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = DimenUtils.dpToPx(10);
        rootLayout.setBackgroundColor(0xffeeeeee);
        rootLayout.setPadding(padding, padding, padding, padding);
        rootLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView titleText = new TextView(context);
        titleText.setTextColor(0xff221f1f);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setText(ResourceLoader.getString(R.string.delete));
        rootLayout.addView(titleText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout infoLine = new LinearLayout(context);
        LinearLayout.LayoutParams infoLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        infoLine.setOrientation(LinearLayout.HORIZONTAL);
        infoLine.setPadding(0, DimenUtils.dpToPx(15), 0, DimenUtils.dpToPx(15));
        infoLine.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.addView(infoLine, infoLineParams);
        ImageView iconView = new ImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                DimenUtils.dpToPx(55), DimenUtils.dpToPx(30));
        iconParams.rightMargin = padding;
        iconView.setImageBitmap(ResourceLoader.getBitmap(source.getSmallIconRes()));
        infoLine.addView(iconView, iconParams);
        TextView nameText = new TextView(context);
        // The label depends on the concrete class, and the classes are tested in this order. For
        // example, a card whose last four digits are "4242" shows "**** 4242". Any class not
        // listed shows getName().
        if (source instanceof CreditCardFundSource) {
            CreditCardFundSource creditCard = (CreditCardFundSource) source;
            nameText.setText("**** " + creditCard.getLastFourDigits());
        } else if (source instanceof PayPalPaymentMethod) {
            String accountEmail = ((PayPalPaymentMethod) source).getAccountEmail();
            // A null or empty e-mail falls back to the add_paypal string.
            if (accountEmail != null && accountEmail.length() != 0) {
                nameText.setText(accountEmail);
                // Only the e-mail label is forced onto one line, so a long address is not wrapped.
                nameText.setSingleLine();
            } else {
                nameText.setText(ResourceLoader.getString(R.string.add_paypal));
            }
        } else if (source instanceof QiwiPaymentMethod) {
            nameText.setText(((QiwiPaymentMethod) source).getCellphoneNumber());
        } else if (source instanceof ElvFundSource) {
            String accountNumber = ((ElvFundSource) source).getAccountNumber();
            // The account number is appended exactly as returned, with no shortening, so
            // "12345678" shows "**** 12345678".
            nameText.setText("**** " + accountNumber);
        } else {
            nameText.setText(source.getName());
        }

        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameText.setGravity(Gravity.CENTER_VERTICAL);
        nameText.setTextColor(0xff221f1f);
        infoLine.addView(nameText, nameParams);
        LinearLayout buttonsLay = new LinearLayout(context);
        LinearLayout.LayoutParams buttonsLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsLay.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLay.setGravity(Gravity.CENTER_HORIZONTAL);
        rootLayout.addView(buttonsLay, buttonsLayParams);
        ActionButton yesButton = new ActionButton(context);
        LinearLayout.LayoutParams yesButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        yesButtonParams.leftMargin = padding;
        yesButton.setText(ResourceLoader.getString(R.string.yes));
        yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        yesButton.setTextColor(0xffffffff);
        yesButton.setTypeface(Typeface.DEFAULT_BOLD);
        yesButton.setGravity(Gravity.CENTER);
        // No internal listener is attached here, so whether Yes closes the dialog is left to the
        // caller's listener.
        yesButton.setOnClickListener(yesListener);
        Button noButton = new Button(context);
        LinearLayout.LayoutParams noButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        noButton.setText(ResourceLoader.getString(R.string.no));
        noButton.setBackgroundDrawable(new GradientButtonDrawable());
        noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        noButton.setTextColor(0xffffffff);
        noButton.setTypeface(Typeface.DEFAULT_BOLD);
        noButton.setGravity(Gravity.CENTER);
        noButton.setOnClickListener(noListener);
        buttonsLay.addView(noButton, noButtonParams);
        // Same order as the error variant: No on the left, Yes on the right.
        buttonsLay.addView(yesButton, yesButtonParams);
        dialog.addContentView(rootLayout, rootParams);
    }

    /**
     * Shows the most recently constructed dialog. This throws NullPointerException if no
     * ConfirmDialog has been built yet.
     */
    public static void show() {
        dialog.show();
    }

    public static void dismiss() {
        dialog.dismiss();
    }

    /**
     * The only static method that handles a missing dialog: it returns false in that case.
     */
    public static boolean isShowing() {
        return dialog != null ? dialog.isShowing() : false;
    }

    /**
     * Applies to the current dialog only. In the error variant, pressing Yes replaces this
     * listener with a YesDismissListener.
     */
    public static void setOnDismissListener(OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }
}
