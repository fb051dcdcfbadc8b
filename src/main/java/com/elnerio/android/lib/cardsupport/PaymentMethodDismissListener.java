/*
 * Finishes a rebuild of the credit card screen. It builds a new form with Google Wallet off,
 * populates it, makes it current and shows it. It then replays CVV help, the form's own error when
 * reopenPaymentFlag is set, or loading, in that order.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;

import com.elnerio.android.lib.billing.CreditCardFormView;

final class PaymentMethodDismissListener implements DialogInterface.OnDismissListener
{
	final CheckoutFlow owner;

	PaymentMethodDismissListener(final CheckoutFlow owner)
	{
		this.owner = owner;
	}

	public final void onDismiss(final DialogInterface dialog)
	{
		owner.creditCardForm = new CreditCardFormView(false);
		owner.creditCardForm.populateForm();
		owner.currentDialog = owner.creditCardForm;
		owner.creditCardForm.show();
		if(owner.reopenHelp)
		{
			owner.creditCardForm.showCvvHelp();
		}
		else if(owner.reopenPaymentFlag)
		{
			owner.creditCardForm.showError();
		}
		else if(owner.reopenLoading)
		{
			owner.showLoading(null);
		}
	}
}
