/*
 * Validates the billing address form and turns it into a DwollaFundSource stored in the checkout
 * session. Each click first copies the six field texts into the form's saved fields, so those
 * fields hold the latest entries even when validation fails.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.EmailValidator;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.DwollaFundSource;

/**
 * Listens for clicks on the form submission button.
 */
final class SubmitFormListener implements View.OnClickListener {

    final BillingAddressForm owner;

    SubmitFormListener(BillingAddressForm owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.savedFirstName = owner.firstNameField.getText().toString();
        owner.savedEmail = owner.emailField.getText().toString();
        owner.savedLastName = owner.lastNameField.getText().toString();
        owner.savedZip = owner.zipField.getText().toString();
        owner.savedState = owner.stateField.getText().toString();
        owner.savedCity = owner.cityField.getText().toString();
        // First name, last name, state, city and zip must all be non-empty before the email is
        // checked, so a form missing a name and holding a bad email shows only the user info
        // error.
        if (!MoneyFormat.isEmpty(owner.savedFirstName) &&
            !MoneyFormat.isEmpty(owner.savedLastName) &&
            !MoneyFormat.isEmpty(owner.savedState) &&
            !MoneyFormat.isEmpty(owner.savedCity) &&
            !MoneyFormat.isEmpty(owner.savedZip)) {
            // The email must be non-empty and pass EmailValidator in lower case, but the text
            // stored below keeps the user's original case.
            if (owner.emailField.length() != 0 && new EmailValidator().isValid(owner.emailField.getText().toString().toLowerCase())) {
                // The same values go into the session's user details, under keys such as
                // billing.zip, and into the new fund source.
                CheckoutSession.getInstance().getUserDetails().put("email", owner.savedEmail);
                CheckoutSession.getInstance().getUserDetails().put("firstName", owner.savedFirstName);
                CheckoutSession.getInstance().getUserDetails().put("lastName", owner.savedLastName);
                CheckoutSession.getInstance().getUserDetails().put("billing.state", owner.savedState);
                CheckoutSession.getInstance().getUserDetails().put("billing.city", owner.savedCity);
                CheckoutSession.getInstance().getUserDetails().put("billing.zip", owner.savedZip);
                DwollaFundSource fundSource = new DwollaFundSource();
                fundSource.resetType();
                fundSource.setFirstName(owner.savedFirstName);
                fundSource.setLastName(owner.savedLastName);
                fundSource.setState(owner.savedState);
                fundSource.setCity(owner.savedCity);
                fundSource.setZip(owner.savedZip);
                fundSource.setEmail(owner.savedEmail);
                // This is the same session key BankAccountSubmitListener uses, so a Dwolla source
                // replaces any bank account source picked before.
                CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", fundSource);
                owner.dismissWithResult(1);
            } else {
                CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.email_invalid));
            }
        } else {
            CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.user_info));
        }
    }

}
