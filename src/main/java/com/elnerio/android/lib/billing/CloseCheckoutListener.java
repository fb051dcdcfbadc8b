/*
 * Handles the close button of a DwollaCheckoutView by starting a PaymentTask for its checkoutId,
 * the same step taken on back press and on the checkout's final redirect.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

import com.elnerio.android.lib.cardsupport.PaymentTask;

/**
 * Listen for clicks on the "Close checkout screen" button.
 */
final class CloseCheckoutListener implements View.OnClickListener {

    final DwollaCheckoutView owner;

    CloseCheckoutListener(DwollaCheckoutView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        new PaymentTask(owner.getContext(), owner.checkoutId, owner).execute();
    }

}
