package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;

import com.elnerio.android.lib.billing.PatternDialog;

/**
 * Rebuilds the pattern dialog from saved state and reopens its help or the last error.
 * Loading is not replayed here.
 */
final class PaymentPlanDismissListener implements DialogInterface.OnDismissListener
{
	final CheckoutFlow owner;
	
	PaymentPlanDismissListener(final CheckoutFlow owner)
	{
		this.owner = owner;
	}
	
	public final void onDismiss(final DialogInterface dialog)
	{
		owner.patternDialog = new PatternDialog();
		owner.patternDialog.restoreState();
		owner.currentDialog = owner.patternDialog;
		owner.patternDialog.show();
		if(owner.reopenHelp)
		{
			owner.patternDialog.showHelp();
		}
		else if(owner.reopenError)
		{
			owner.showError(owner.errorMessage);
		}
	}
}
