/*
 * Dismiss listener that CreditCardFormView.showCvvHelp sets on the CVV help dialog. It reads the
 * form's static cvvDialogDismissed flag and the form's InputMethodManager, which populateForm must
 * have set before any dismiss.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

final class CardFormSoftInputDismissListener
        implements DialogInterface.OnDismissListener {

    final CreditCardFormView owner;

    CardFormSoftInputDismissListener(CreditCardFormView owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Brings the soft keyboard back after the dialog closes, unless the static
        // cvvDialogDismissed flag on the form view is set.
        if (!CreditCardFormView.cvvDialogDismissed) {
            owner.inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
