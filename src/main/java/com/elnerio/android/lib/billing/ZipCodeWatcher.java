/*
 * Advances focus once ownerIdInput holds exactly nine characters: to the zip field when the
 * session's ZIP_CODE_REQUIRED flag is set, otherwise to the submit button.
 */
package com.elnerio.android.lib.billing;

import android.text.Editable;
import android.text.TextWatcher;

import com.elnerio.android.lib.CheckoutSession;

final class ZipCodeWatcher
        implements TextWatcher {

    final CreditCardFormView owner;

    ZipCodeWatcher(CreditCardFormView owner) {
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
        // Only an exact length of 9 triggers the move, so typing an eighth or a tenth character
        // does nothing.
        if (owner.ownerIdInput.getText().length() == 9) {
            if (CheckoutSession.getInstance().getBoolean("ZIP_CODE_REQUIRED")) {
                owner.zipInput.requestFocus();
            } else {
                owner.submitButton.requestFocus();
            }
        }
    }

}
