/*
 * Delete button on a saved fund source row: the button's view id serves as the row index and is
 * kept as the pending delete, and a confirmation dialog showing that fund source is built and
 * shown.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.ConfirmDialog;
import com.elnerio.android.lib.model.FundSource;

final class FundSourceClickListener
  implements View.OnClickListener
{
  final SelectPaymentMethodDialog owner;

  FundSourceClickListener(SelectPaymentMethodDialog dialog)
  {
    owner = dialog;
  }

  public final void onClick(View v)
  {
    FundSource fundSource = 
      (FundSource)CheckoutSession.getInstance()
      .getFundSources()
      .get(v.getId());
    // The confirm path reads this index from the dialog's fundSources list, so the id must be a
    // valid position there too.
    owner.pendingDeleteIndex = v.getId();
    owner.deleteDialog = 
      new ConfirmDialog(
      owner.getContext(), 
      fundSource, 
      new DeleteClickListener(this), 
      new CancelDeleteListener(this));
    owner.deleteDialog.show();
  }
}
