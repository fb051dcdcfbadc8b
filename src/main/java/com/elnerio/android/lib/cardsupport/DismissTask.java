/*
 * Runs a server request in the background, then closes the checkout dialog and finishes the
 * checkout flow, whether the request succeeded or failed.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.billing.CheckoutDialog;
import com.elnerio.android.lib.request.ServerRequest;

public final class DismissTask extends ServerTask {

	private CheckoutDialog dialog;
	
	public DismissTask(Context context, CheckoutDialog dialog) {
		super(context);

		this.dialog = dialog;
	}
	
	@Override
	protected final Object runInBackground(Object... params) {
		
		// The caller must pass the request as the first argument; any other object fails the cast.
		final ServerRequest serverRequest = (ServerRequest) params[0];
		
		return serverRequest.execute();
	}
	
	@Override
	protected final void handleFailure() {
		
		// Clears the stored error text and sets the error code to 0, then closes the dialog
		// exactly as on success.
		CheckoutSession.getInstance().put("RESPONSE_ERROR_MESSAGE", null);
		
		CheckoutSession.getInstance().put("RESPONSE_ERROR_CODE", 0);
		
		dismissDialog();
	}
	
	@Override
	protected final void handleResult(Object result) {
		
		dismissDialog();
	}
	
	private void dismissDialog() {

		// Closed before the first screen showed: no dialog to wait for.
		if (dialog == null) {
			CheckoutFlow.getInstance().finishCheckout();
			return;
		}
		// The listener is set before dismiss so that finishCheckout runs only after the dialog has
		// actually gone.
		dialog.setOnDismissListener(new DismissListener(this));
		dialog.dismiss();
	}
}
