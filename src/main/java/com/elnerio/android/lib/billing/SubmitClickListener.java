/*
 * Submit handler for the payment-details form. It validates and saves the form state, then copies
 * the entered name, gender, address, phone and email into the session's user details. It then
 * stores the form's customer object as the selected fund source and closes the form with result 1.
 * User details are created and registered in the session when none exist yet, so later steps can
 * read them there.
 */
package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnClickListener;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.model.UserDetails;

final class SubmitClickListener implements OnClickListener {

    private final KlarnaForm owner;

    /*package*/ SubmitClickListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        try {
            // If validation fails, its message is shown and nothing is written to the session.
            KlarnaForm.validateForm(owner);
            // Form state is saved only after validation passes; any exception from either call is
            // shown as an error and ends the handler.
            owner.saveFormState();
        } catch (Exception e) {
            CheckoutFlow.getInstance().showError(e.getMessage());
            return;
        }

        CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", owner.customer);

        UserDetails details = CheckoutSession.getInstance().getUserDetails();
        if (details == null) {
            details = new UserDetails(owner.getContext());
            CheckoutSession.getInstance().setUserDetails(details);
        }
        details.put("firstName", owner.firstNameInput.getText().toString());
        details.put("lastName", owner.lastNameInput.getText().toString());
        // Gender stays unset unless one of the two buttons is checked; with none checked,
        // getCheckedRadioButtonId returns -1 and no gender key is written.
        String gender = null;
        // ids of the male / female radio buttons
        switch (owner.genderGroup.getCheckedRadioButtonId()) {
            case 104:
                gender = "Male";
                break;
            case 105:
                gender = "Female";
                break;
        }
        if (gender != null) {
            details.put("gender", gender);
        }
        owner.customer.resetType();
        // The personal-number field can hold the formatted birth date written by the date picker
        // listener, and that text is passed on as-is.
        owner.customer.setKlarnaPno(owner.personalNumberInput.getText().toString());
        // Billing and shipping receive the same country, city, street and zip, and the zip is also
        // stored under addressZip.
        details.put("billing.country", owner.selectedCountry.name());
        details.put("billing.city", owner.cityInput.getText().toString());
        details.put("billing.street", owner.streetInput.getText().toString());
        details.put("billing.house", owner.houseNumberInput.getText().toString());
        details.put("addressZip", owner.zipInput.getText().toString());
        details.put("billing.zip", owner.zipInput.getText().toString());
        details.put("countryCode", owner.phoneCodeInput.getText().toString());
        details.put("phoneNumber", owner.phoneInput.getText().toString());
        details.put("email", owner.emailInput.getText().toString());
        details.put("shipping.country", owner.selectedCountry.name());
        details.put("shipping.city", owner.cityInput.getText().toString());
        details.put("shipping.street", owner.streetInput.getText().toString());
        // The shipping house number is written only when non-empty, while the billing house number
        // is written even when empty.
        if (owner.houseNumberInput.getText().length() > 0) {
            details.put("shipping.house", owner.houseNumberInput.getText().toString());
        }
        details.put("shipping.zip", owner.zipInput.getText().toString());
        CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", owner.customer);
        owner.dismissWithResult(1);
    }
}
