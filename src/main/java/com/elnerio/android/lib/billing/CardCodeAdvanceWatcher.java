/*
 * When the CVV field reaches its full length for the detected card type, focus moves on to the
 * email field.
 */
package com.elnerio.android.lib.billing;

import android.text.Editable;
import android.text.TextWatcher;

import com.elnerio.android.lib.model.CardType;

final class CardCodeAdvanceWatcher
        implements TextWatcher {

    final CreditCardFormView owner;

    CardCodeAdvanceWatcher(CreditCardFormView owner) {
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
        if (owner.detectCardType(owner.cardNumberInput.getText().toString()) == CardType.AmericanExpress && owner.cvvInput.length() == 4) {
            owner.emailInput.requestFocus();
            return;
        }
        // American Express needs 4 characters and other recognised types need 3, so "123" advances
        // a VISA but not an American Express card; type Other never advances automatically.
        if (owner.detectCardType(owner.cardNumberInput.getText().toString()) != CardType.Other
                && owner.detectCardType(owner.cardNumberInput.getText().toString()) != CardType.AmericanExpress
                && owner.cvvInput.length() == 3) {
            owner.emailInput.requestFocus();
        }
    }

}
