/*
 * Moves focus from the expiry month to the expiry year once the month field holds exactly two
 * characters, for example "07", but not "7".
 */
package com.elnerio.android.lib.billing;

import android.text.Editable;
import android.text.TextWatcher;

final class MonthAdvanceWatcher
        implements TextWatcher {

    final CreditCardFormView owner;

    MonthAdvanceWatcher(CreditCardFormView owner) {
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
        // The month field is read directly rather than through s.
        if (owner.expMonthInput.getText().length() == 2) {

            owner.expYearInput.requestFocus();
        }
    }

}
