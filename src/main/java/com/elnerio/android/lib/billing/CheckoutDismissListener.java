/*
 * Ends the whole checkout through the CheckoutFlow singleton after the dialog closes;
 * CheckoutDialog.dismissToCheckout installs this listener.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;

final class CheckoutDismissListener
        implements DialogInterface.OnDismissListener {

    final CheckoutDialog dialog;

    CheckoutDismissListener(CheckoutDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        CheckoutFlow.getInstance().finishCheckout();
    }

}
