/*
 * Handles the submit button on the card details screen. It hides the keyboard, then picks one of
 * four outcomes from the activity's state. Manual entry of an unsupported card type shows that
 * message. Manual entry, a finished remote scan step or an OK pending result broadcasts the card
 * data and finishes. A failed pending result or pending error text shows an error, and anything
 * else swaps in a progress pie while waiting. Every outcome except finishing disables the expiry,
 * CVC and custom fields.
 */
package com.ixrerex.netswipe.sdk;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixrerex.netswipe.sdk.enums.BackofficeResult;
import com.ixrerex.netswipe.sdk.enums.EntryMode;
import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.ui.LabeledField;
import com.ixrerex.netswipe.sdk.util.LocalBroadcastHelper;

class EnterCardSubmitListener implements View.OnClickListener {

    private final EnterCardDetailsActivity activity;

    EnterCardSubmitListener(final EnterCardDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View v) {
        // Set by each branch that keeps the screen open; it triggers the field lock at the end.
        boolean showPie = false;

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.cvcField.getWindowToken(), 0);

        // Checked first, so an unsupported type on manual entry takes precedence over the success
        // branch below, which also accepts manual entry.
        if (activity.scanStep == EntryMode.ENTER_CARD_DETAILS_MANUALLY && activity.cardInformation.isCardTypeUnsupported()) {
            activity.showUnsupportedCard();
            showPie = true;
        } else if (activity.scanStep == EntryMode.ENTER_CARD_DETAILS_MANUALLY || activity.remoteState == InitStep.INITIATE_OCR_SCAN_CALL_FINISHED || activity.pendingState == BackofficeResult.OK) {
            final Intent cardInformationIntent = new Intent("com.ixrerex.sdk.ACTION_ENTER_CARD_DETAILS_FINISHED");
            cardInformationIntent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_CARD_INFORMATION", activity.cardInformation);
            cardInformationIntent.putExtra("com.ixrerex.sdk.DATA_NET_SWIPE_SCAN_REFERENCE", activity.scanReference);
            LocalBroadcastHelper.getInstance(activity).sendBroadcast(cardInformationIntent);

            activity.cleanImages = true;

            // clean values if expiry/cvc input is disabled
            if (!activity.expiryInputEnabled) {
                // Empties expiry and CVC on the activity's card object when those inputs are
                // disabled, just before finishing.
                activity.cardInformation.setExpiryDateMonth(new char[0]);
                activity.cardInformation.setExpiryDateYear(new char[0]);
            }

            if (!activity.cvcInputEnabled) {
                activity.cardInformation.setCvvCode(new char[0]);
            }

            activity.activityStopIntended = true;
            activity.finish();
        } else if (activity.pendingState == BackofficeResult.NOT_READABLE
                || activity.pendingState == BackofficeResult.TIMEOUT
                || activity.pendingState == BackofficeResult.UNKNOWN
                || (activity.pendingErrorText != null && !activity.pendingErrorText.equals(""))) {
            showPie = true;
            // Non-empty pending text is shown with its own retry flag; otherwise a default error
            // is shown with retry allowed.
            if (activity.pendingErrorText != null && !activity.pendingErrorText.equals("")) {
                activity.showError(activity.pendingErrorText, activity.pendingErrorAllowRetry);
            } else {
                activity.showError(null, true);
            }
        } else {
            // No result yet: the submit button is hidden and the progress pie takes its place.
            showPie = true;
            activity.submitButton.setVisibility(View.GONE);
            activity.progressPieButton.setVisibility(View.VISIBLE);
            activity.progressPieButton.setShowPie(true);
        }

        if (showPie) {
            activity.expiryField.setEnabled(false);
            activity.cvcField.getTextField().setEnabled(false);

            for (LabeledField field : activity.customFieldViews) {
                field.getTextField().setEnabled(false);
            }
        }
    }
}
