/*
 * Moves focus from the expiry year to the CVV field once the year field holds exactly two
 * characters, for example "27", but not "2".
 */
package com.elnerio.android.lib.billing;

import android.text.Editable;
import android.text.TextWatcher;

final class YearAdvanceWatcher
        implements TextWatcher {

    final CreditCardFormView owner;

    YearAdvanceWatcher(CreditCardFormView owner) {
        this.owner = owner;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The year field is read directly rather than through s.
        if (owner.expYearInput.getText().length() == 2) {

            owner.cvvInput.requestFocus();
        }
    }

}
