/*
 * Validates the bank account form of a BankAccountView when its submit button is clicked, and
 * turns the entries into an ElvFundSource for the checkout session once every required field has
 * text. The checks run in a fixed order. The first empty field found shows its own error and ends
 * the click, so only a fully filled form stores a fund source and closes the dialog.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.Country;
import com.elnerio.android.lib.model.ElvFundSource;

/**
 * Form submission button click listener for the bank account
 * view for setting up Elv accounts.
 */
final class BankAccountSubmitListener implements View.OnClickListener {

    final BankAccountView owner;

    BankAccountSubmitListener(BankAccountView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        // Example: with the holder filled but the account number empty, only the missing account
        // number error is shown, even if later fields are empty too.
        if (MoneyFormat.isEmpty(owner.accountHolderField.getText().toString())) {
            CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.elv_missing_account_holder));
        } else if (MoneyFormat.isEmpty(owner.accountNumberField.getText().toString())) {
            CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.elv_missing_account_number));
        } else if (MoneyFormat.isEmpty(owner.bankCountryField.getText().toString())) {
            CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.elv_missing_bank_country));
        } else if (MoneyFormat.isEmpty(owner.bankNumberField.getText().toString())) {
            CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.elv_missing_bank_number));
        } else {
            ElvFundSource fundSource = new ElvFundSource();
            fundSource.setAccountHolder(owner.accountHolderField.getText().toString());
            fundSource.setAccountNumber(owner.accountNumberField.getText().toString());
            fundSource.setBankNumber(owner.bankNumberField.getText().toString());
            // The bank country is always stored as Germany's code and is not read from the country
            // field, which BankAccountView fills with Germany's display name and disables.
            fundSource.setBankCountry(Country.Germany.getCountryCode());
            fundSource.resetType();
            // BankAccountView reads this same session key back when it is constructed with restore
            // set.
            CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", fundSource);
            owner.dismissWithResult(1);
        }
    }
}
