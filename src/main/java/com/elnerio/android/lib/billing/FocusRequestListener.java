package com.elnerio.android.lib.billing;

import android.view.View;

/**
 * Moves focus to the form submission button whenever the
 * bank country field gains focus.
 */
final class FocusRequestListener implements View.OnFocusChangeListener {

    /**
     * Bank account form whose submit button receives focus.
     */
    final BankAccountView owner;

    FocusRequestListener(BankAccountView owner) {
        this.owner = owner;
    }

    @Override
    public void onFocusChange(View view, boolean focused) {
        if (focused) {
            owner.submitButton.requestFocus();
        }
    }
}
