/*
 * Reopens the soft keyboard after the invalid-number dialog closes, unless CreditCardFormView's
 * static errorDialogDismissed flag is set.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

final class InvalidCardDismissListener
        implements DialogInterface.OnDismissListener {

    final CardNumberWatcher watcher;

    InvalidCardDismissListener(CardNumberWatcher watcher) {
        this.watcher = watcher;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!CreditCardFormView.errorDialogDismissed) {
            // CardNumberWatcher hid the keyboard before showing the dialog, so toggling here shows
            // it again.
            watcher.owner.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
