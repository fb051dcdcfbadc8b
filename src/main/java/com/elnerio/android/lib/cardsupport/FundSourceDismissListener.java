/*
 * Finishes a rebuild of the fund-source screen once the old dialog is dismissed. It builds,
 * refreshes and shows a new view, makes it current, then reopens at most one inner dialog. The
 * first true flag wins, in this order: pending action, error, loading, CVV help, fund source
 * error.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;

import com.elnerio.android.lib.billing.FundSourcePaymentView;

final class FundSourceDismissListener implements DialogInterface.OnDismissListener
{
	final CheckoutFlow owner;

	FundSourceDismissListener(final CheckoutFlow owner)
	{
		this.owner = owner;
	}

	public final void onDismiss(final DialogInterface dialog)
	{
		owner.fundSourceDialog = new FundSourcePaymentView();
		owner.fundSourceDialog.refresh();
		owner.currentDialog = owner.fundSourceDialog;
		owner.fundSourceDialog.show();
		if(owner.reopenPaymentFlag)
		{
			owner.pendingAction.show();
		}
		else if(owner.reopenError)
		{
			owner.showError(owner.errorMessage);
		}
		else if(owner.reopenLoading)
		{
			owner.showLoading(null);
		}
		else if(owner.reopenHelp)
		{
			owner.fundSourceDialog.showCvvHelp();
		}
		else if (owner.reopenFundSourceError) 
		{
			owner.fundSourceDialog.showErrorDialog();
		}
	}
}
