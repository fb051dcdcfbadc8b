/*
 * Validates the Qiwi form on submit. Once both fields pass, it records the phone and email in the
 * session's user details and stores a new QiwiPaymentMethod as the selected fund source, then
 * dismisses the form with result 1. The checks run in order and stop at the first failure, each
 * showing its own error.
 */
package com.elnerio.android.lib.billing;

import android.text.Editable;
import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.EmailValidator;
import com.elnerio.android.lib.cardsupport.PhoneNumberValidator;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.QiwiPaymentMethod;

final class QiwiSubmitClickListener
        implements android.view.View.OnClickListener
{

    final QiwiFormView form;

    QiwiSubmitClickListener(QiwiFormView form)
    {
        super();
        this.form = form;
    }

    public final void onClick(View view)
    {
        Editable phoneText = form.phoneInput.getText();
        if(phoneText.length() == 0)
        {
            // An empty phone field re-shows the instructions text as the error, rather than a
            // validation message.
            String errorMsg = ResourceLoader.getString(R.string.qiwi_instructions);
            CheckoutFlow.getInstance().showError(errorMsg);
        } else
        {
            PhoneNumberValidator phoneNumberValidator = new PhoneNumberValidator();
            if(!phoneNumberValidator.matchesPhone(phoneText.toString()))
            {

                final String errorMsg = ResourceLoader.getString(R.string.invalid_phone_number);
                CheckoutFlow.getInstance().showError(errorMsg);
            } else
            if(form.emailInput.length() == 0 || !(new EmailValidator()).isValid(form.emailInput.getText().toString().toLowerCase()))
            {
                String errorMsg = ResourceLoader.getString(R.string.email_invalid);
                CheckoutFlow.getInstance().showError(errorMsg);
            } else
            {
                // Keeps digits only, so "912-345-67" is stored as "91234567".
                String phoneNumber = phoneText.toString().replaceAll("[^0-9]", "");

                CheckoutSession.getInstance().getUserDetails().put("phoneNumber", phoneNumber);
                CheckoutSession.getInstance().getUserDetails().put("email", form.emailInput.getText().toString());

                QiwiPaymentMethod qiwiPaymentMethod = new QiwiPaymentMethod();
                qiwiPaymentMethod.setCellphoneNumber(phoneNumber);
                qiwiPaymentMethod.resetType();
                // QiwiWebViewClient later reads this entry back and marks it approved on a
                // captured result.
                CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", qiwiPaymentMethod);
                form.dismissWithResult(1);
            }
        }
    }
}
