/*
 * Finishes the checkout flow once the dialog it is registered on has been dismissed; DismissTask
 * registers it just before dismissing.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnDismissListener {

	final DismissTask owner;
	
	DismissListener(DismissTask owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		
		CheckoutFlow.getInstance().finishCheckout();
	}
}
