/*
 * Brings the soft keyboard back after the card-not-accepted dialog closes, unless
 * CreditCardFormView's static errorDialogDismissed flag is set.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

final class UnsupportedCardDismissListener
        implements DialogInterface.OnDismissListener {

    final CardNumberWatcher watcher;

    UnsupportedCardDismissListener(CardNumberWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!CreditCardFormView.errorDialogDismissed) {
            // CardNumberWatcher hid the keyboard before showing this dialog, so toggling shows it
            // again.
            watcher.owner.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
