package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;

import com.elnerio.android.lib.billing.SelectPaymentMethodDialog;

/**
 * Rebuilds the saved methods list and reopens the delete confirmation, the last error or loading. rebuildScreen
 * also sets reopenPaymentFlag for a showing pending action.
 */
final class LoginDismissListener implements DialogInterface.OnDismissListener
{
	final CheckoutFlow owner;
	
	LoginDismissListener(final CheckoutFlow owner)
	{
		this.owner = owner;
	}
	
	public final void onDismiss(final DialogInterface dialog)
	{
		owner.selectPaymentMethodDialog = new SelectPaymentMethodDialog();
		owner.currentDialog = owner.selectPaymentMethodDialog;
		owner.selectPaymentMethodDialog.show();
		if(owner.reopenPaymentFlag)
		{
			owner.selectPaymentMethodDialog.showDeleteDialog();
		}
		else if(owner.reopenError)
		{
			owner.showError(owner.errorMessage);
		}
		else if(owner.reopenLoading)
		{
			owner.showLoading(null);
		}
	}
}
