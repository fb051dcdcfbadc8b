/*
 * Sends the server request behind the authorize button of FundSourcePaymentView and handles its
 * outcome. The owning view supplies the fund source, currency code and pay button. The stored
 * symmetric key decides between creating user and payment option together or adding the payment
 * option only. The pay button is disabled while the request is pending and enabled again on
 * success and on failure.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.util.Log;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerTask;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.request.AddUserAndPaymentOptionRequest;
import com.elnerio.android.lib.request.ApprovePayPalRequest;
import com.elnerio.android.lib.request.PaymentOptionRequest;

final class AuthorizeTask extends ServerTask {
    private String symmetricKey;
    final FundSourcePaymentView owner;

    protected AuthorizeTask(FundSourcePaymentView view, Context context, String key) {
        super(context, ResourceLoader.getString(R.string.connecting));
        owner = view;
        symmetricKey = key;

    }

    @Override
    protected final void onPreExecute() {
        // Blocks repeated taps from starting a second request; handleResult and handleFailure turn
        // the button back on.
        owner.payButton.setEnabled(false);
        super.onPreExecute();
    }

    @Override
    protected final void handleFailure() {
        // error comes from ServerTask; its message is logged under the view's tag and then shown
        // through CheckoutFlow.
        String msg = error.getMessage();

        Log.d(FundSourcePaymentView.TAG, msg);

        owner.payButton.setEnabled(true);

        CheckoutFlow.getInstance().showError(msg);
    }

    @Override
    protected final void handleResult(Object result) {
        KeyValueEntry entry = (KeyValueEntry) result;

        owner.payButton.setEnabled(true);
        // The session is finished with the entry before the dialog closes: result code 5 when
        // IS_PIN_REQUIRED is set, otherwise 4.
        CheckoutSession.getInstance().finishWithResult(entry);

        if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
            owner.dismissWithResult(5);
        } else {
            owner.dismissWithResult(4);
        }
    }

    @Override
    protected final Object runInBackground(Object[] params) {
        try {
            if (owner.fundSource instanceof CreditCardPaymentMethod
                    || owner.fundSource instanceof ElvFundSource) {

                // With no stored symmetric key, user and payment option are created in one
                // request; with a key, only the payment option is added.
                if (MoneyFormat.isEmpty(symmetricKey)) {
                    AddUserAndPaymentOptionRequest req = new AddUserAndPaymentOptionRequest(
                            owner.getContext(), owner.fundSource, owner.currencyCode);
                    return req.execute();

                } else {
                    PaymentOptionRequest req = new PaymentOptionRequest(
                            owner.getContext(), owner.fundSource, owner.currencyCode);
                    return req.execute();
                }

            } else if (owner.fundSource instanceof PayPalPaymentMethod) {
                // A PayPalPaymentMethod is approved by its existing fund source id alone, without
                // the currency code.
                ApprovePayPalRequest req = new ApprovePayPalRequest(owner.getContext(),
                        owner.fundSource.getFundSourceId());
                return req.execute();

            } else {
                throw new PaymentException("Can't use fund source "
                        + owner.fundSource.getName()
                        + " in IS_AUTHORIZE mode.");
            }
        } catch (Throwable failure) {
            // The cast inside throwUnchecked is erased, so the original Throwable is rethrown
            // without wrapping; the RuntimeException return type only lets this line be written as
            // a throw.
            throw AuthorizeTask.<RuntimeException>throwUnchecked(failure);
        }
    }

    // passes checked failures on to ServerTask unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable failure) throws T {
        throw (T) failure;
    }
}
