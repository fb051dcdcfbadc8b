/*
 * Deletes a saved payment method for SelectPaymentMethodDialog. runInBackground executes the one
 * ServerRequest passed in. On success, handleResult removes the row at the dialog's
 * pendingDeleteIndex and writes the remaining list to the CheckoutSession. On failure, the
 * session's stored error is cleared and CheckoutFlow shows the message. The dialog must hold the
 * row's index when the result arrives.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.ServerTask;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.request.ServerRequest;
import com.elnerio.android.lib.view.adapter.PaymentMethodAdapter;

import java.util.List;

/**
 * Sends one delete request in the background and removes the deleted row on success.
 */
final class DeleteFundSourceTask extends ServerTask
{
  final SelectPaymentMethodDialog owner;

  protected DeleteFundSourceTask(SelectPaymentMethodDialog dialog, Context context)
  {
    // The progress text shown while the request runs is the connecting string, passed to
    // ServerTask.
    super(context, ResourceLoader.getString(R.string.connecting));
    owner = dialog;
  }

  @Override
  protected final void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected final void handleFailure() {
    // The message is read before the stored error fields are reset.
    String message = this.error.getMessage();
    CheckoutSession.getInstance().put("RESPONSE_ERROR_MESSAGE", null);
    CheckoutSession.getInstance().put("RESPONSE_ERROR_CODE", Integer.valueOf(0));
    CheckoutFlow.getInstance().showError(message);
  }

  @Override
  protected final void handleResult(Object result)
  {
    PaymentMethodAdapter adapter = owner.adapter;
    // Uses pendingDeleteIndex before it is reset below. The remaining items are then written back
    // to the session.
    adapter.removeItem(owner.pendingDeleteIndex);
    // The list view gets the adapter again, is invalidated and is then notified, so the removed
    // row disappears.
    owner.paymentMethodsList.setAdapter(owner.adapter);
    owner.paymentMethodsList.invalidate();
    owner.adapter.notifyDataSetChanged();

    List items = owner.adapter.getItems();
    CheckoutSession.getInstance().setFundSources(items);

    // -1 marks that no delete is pending.
    owner.pendingDeleteIndex = -1;
  }

  @Override
  protected final Object runInBackground(Object[] args)
  {
    // Expects exactly one request. A result that is not a KeyValueEntry throws ClassCastException.
    ServerRequest request = ((ServerRequest[])args)[0];
    return (KeyValueEntry)request.execute();
  }
}
