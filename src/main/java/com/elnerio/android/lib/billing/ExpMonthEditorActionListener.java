/*
 * Editor-action handler of the expiry month field in CreditCardFormView; it reaches the year field
 * through the form it was built with, so a Next action moves focus from month to year.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ExpMonthEditorActionListener implements TextView.OnEditorActionListener {
    final CreditCardFormView owner;

    ExpMonthEditorActionListener(CreditCardFormView owner) {
        this.owner = owner;
    }

    /**
     * Next moves focus straight to expYearInput and consumes the action. Any other action returns
     * false, so the default handling runs.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_NEXT)
        {
            owner.expYearInput.requestFocus();
            return true;
        }
        return false;
    }
}
