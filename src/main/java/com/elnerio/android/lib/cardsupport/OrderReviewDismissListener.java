/*
 * Finishes a rebuild of the order review screen. It builds a new dialog from the saved state,
 * makes it current and shows it. It then replays the pending action, the help or the last error,
 * with the first true flag winning; loading is not replayed.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;

import com.elnerio.android.lib.billing.OrderReviewDialog;

final class OrderReviewDismissListener implements DialogInterface.OnDismissListener
{
	final CheckoutFlow owner;
	
	OrderReviewDismissListener(final CheckoutFlow owner)
	{
		this.owner = owner;
	}
	
	public final void onDismiss(final DialogInterface dialog)
	{
		owner.orderReviewDialog = new OrderReviewDialog();
		owner.orderReviewDialog.restoreState();
		owner.currentDialog = owner.orderReviewDialog;
		owner.orderReviewDialog.show();
		if(owner.reopenPaymentFlag)
		{
			owner.pendingAction.show();
		}
		else if(owner.reopenHelp)
		{
			owner.orderReviewDialog.showHelp();
		}
		else if(owner.reopenError)
		{
			owner.showError(owner.errorMessage);
		}
	}
}
