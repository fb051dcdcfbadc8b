/*
 * Handles the Close button of the Qiwi web payment screen. It hands the payment request to the
 * session as the final result, then dismisses the screen unless a finish callback is configured.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.enums.PaymentStatus;

final class QiwiCloseClickListener implements View.OnClickListener
{

    final QiwiWebPaymentView paymentView;

    QiwiCloseClickListener(QiwiWebPaymentView paymentView)
    {
        super();
        this.paymentView = paymentView;
    }

    public final void onClick(View v)
    {
        // This is still true only if no success-host redirect was handled, so closing early
        // reports Pending.
        if(paymentView.isPending)
        {
            paymentView.paymentRequest.setStatus(PaymentStatus.Pending);
        }
        CheckoutSession.getInstance().finishWithResult(paymentView.paymentRequest);
        // Dismissal is skipped only when a callback action exists and the finish-callback flag is
        // set; the PIN flag picks result 5 or 4.
        if(CheckoutSession.getInstance().getString("CALLBACK_ACTION") == null || !CheckoutSession.getInstance().getBoolean("IS_FINISH_CALLBACK")){
            if(CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")){
                paymentView.dismissWithResult(5);
            }
            else{
                paymentView.dismissWithResult(4);
            }
        }
    }
}
