/*
 * Validates the card number as it is typed. A valid number whose type the session does not accept,
 * or any 16-character number that fails validation, hides the keyboard and shows an error dialog;
 * that dialog's dismiss listener brings the keyboard back. A valid, accepted number sets the CVV
 * length for its type and may move focus to the expiry month.
 */
package com.elnerio.android.lib.billing;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CardValidator;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.CardType;

final class CardNumberWatcher
        implements TextWatcher {

    final CreditCardFormView owner;

    CardNumberWatcher(CreditCardFormView owner) {
        this.owner = owner;

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The returned type is discarded; afterTextChanged detects it again from the field's text.
        owner.detectCardType(s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        CardType cardType = owner.detectCardType(owner.cardNumberInput.getText().toString());
        InputFilter[] filters = new InputFilter[1];
        // Reset on every edit so that a message from an earlier number does not outlive the text
        // that caused it.
        owner.errorMessage = null;
        if (CardValidator.isValidNumber(owner.cardNumberInput.getText().toString(), cardType)) {
            boolean hasFundSource = CheckoutSession.getInstance().hasFundSource(cardType);
            if (!hasFundSource) {
                owner.inputMethodManager.hideSoftInputFromWindow(owner.getCurrentFocus().getWindowToken(), 0);
                // The enum constant's name is followed by the localized text, for example "VISA "
                // plus the not-accepted string.
                owner.errorMessage = cardType.name() + " " + ResourceLoader.getString(R.string.not_accepted);
                owner.errorDialog = new InfoDialog(owner.getContext(), ResourceLoader.getString(R.string.error), owner.errorMessage, false, null, true);
                owner.errorDialog.setOnDismissListener(new UnsupportedCardDismissListener(this));
                owner.errorDialog.show();
            } else {
                // American Express gets a 4-character CVV limit and every other type gets 3;
                // setFilters replaces any filters the CVV field already had.
                if (cardType.equals(CardType.AmericanExpress)) {
                    filters[0] = new InputFilter.LengthFilter(4);
                } else {
                    filters[0] = new InputFilter.LengthFilter(3);
                }
                owner.cvvInput.setFilters(filters);
                // && binds tighter than ||. Any type other than VISA, MasterCard and Other
                // advances as soon as the number validates, for example a 15-digit American
                // Express number, while those three advance only at 16 characters.
                if (!cardType.equals(CardType.VISA) && !cardType.equals(CardType.MasterCard) && !cardType.equals(CardType.Other) || owner.cardNumberInput.length() == 16) {
                    owner.expMonthInput.requestFocus();
                }
            }
        } else {

            // An invalid number raises an error only once it reaches 16 characters, so partial
            // input stays silent.
            if (owner.cardNumberInput.length() == 16) {
                owner.inputMethodManager.hideSoftInputFromWindow(owner.getCurrentFocus().getWindowToken(), 0);
                owner.errorMessage = null;
                owner.errorMessage = ResourceLoader.getString(R.string.invalid_credit_card);

                owner.errorDialog = new InfoDialog(owner.getContext(), ResourceLoader.getString(R.string.error), owner.errorMessage, false, null, true);
                owner.errorDialog.setOnDismissListener(new InvalidCardDismissListener(this));
                owner.errorDialog.show();
            }
        }
    }

}
