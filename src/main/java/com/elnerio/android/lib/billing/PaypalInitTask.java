/*
 * Runs the PayPal preapproval task for the payment type dialog. Before it starts, it locks the
 * list and stops the dialog's timeout. On failure or cancel it clears the tapped choice, unlocks
 * the list and restarts the timeout.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.util.Log;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.PayPalPreapprovalTask;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

final class PaypalInitTask extends PayPalPreapprovalTask
{
  final SelectPaymentTypeDialog owner;

  protected PaypalInitTask(SelectPaymentTypeDialog dialog, Context context)
  {
    super(context);

    owner = dialog;
  }

  @Override
  protected final void onPreExecute() {
    // A disabled list takes no further taps while the task runs.
    owner.paymentTypesList.setEnabled(false);
    owner.cancelTimeout();
    super.onPreExecute();
  }

  @Override
  protected final void prepare() {
    // handleFailure routes here, so a failure also logs the inherited error and shows the PayPal
    // init error.
    Log.e(SelectPaymentTypeDialog.TAG, error.getMessage());
    owner.paymentTypesList.clearChoices();
    owner.paymentTypesList.setEnabled(true);
    CheckoutDialog.timeoutCancelled = false;
    owner.startTimeout();
    CheckoutFlow.getInstance().showError(ResourceLoader.getString(R.string.paypal_init_error));
  }

  @Override
  protected final void handleFailure() {
    prepare();
  }

  @Override
  protected final void onCancelled() {
    owner.paymentTypesList.clearChoices();
    owner.paymentTypesList.setEnabled(true);
    CheckoutDialog.timeoutCancelled = false;
    owner.startTimeout();
    super.onCancelled();
  }
}
