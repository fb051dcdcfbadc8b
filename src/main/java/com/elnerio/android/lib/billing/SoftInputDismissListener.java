/*
 * Toggles the soft keyboard with the forced-show flag when the CVV help dialog closes, unless
 * dismissHelpDialog set the shared helpDismissing flag before closing it.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

final class SoftInputDismissListener implements DialogInterface.OnDismissListener {
    final FundSourcePaymentView owner;

    SoftInputDismissListener(FundSourcePaymentView view) {
        owner = view;
    }

    public final void onDismiss(DialogInterface dialogInterface) {
        if(!FundSourcePaymentView.helpDismissing) {
            owner.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }
}
