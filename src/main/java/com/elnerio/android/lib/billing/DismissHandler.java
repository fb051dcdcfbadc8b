/*
 * Ends the whole checkout through CheckoutFlow once the pattern dialog closes; PatternDialog
 * attaches it right before dismissing itself when Finish is tapped.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;

final class DismissHandler implements DialogInterface.OnDismissListener {
    final PatternDialog owner;

    DismissHandler(final PatternDialog dialog) {
        owner = dialog;
    }

    public final void onDismiss(final DialogInterface dialogInterface) {
        CheckoutFlow.getInstance().finishCheckout();
    }
}
