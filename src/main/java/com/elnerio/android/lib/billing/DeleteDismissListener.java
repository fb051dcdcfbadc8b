package com.elnerio.android.lib.billing;

import android.content.DialogInterface;

import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.request.DeleteFundSourceRequest;
import com.elnerio.android.lib.request.ServerRequest;

final class DeleteDismissListener
  implements DialogInterface.OnDismissListener
{
  final DeleteClickListener owner;

  DeleteDismissListener(DeleteClickListener listener)
  {
    owner = listener;
  }

  /**
   * Runs only after confirmation. pendingDeleteIndex must still point at a row of fundSources, or
   * get() throws. DeleteFundSourceTask removes the row on success.
   */
  public final void onDismiss(DialogInterface dialog)
  {
    DeleteFundSourceRequest request = 
      new DeleteFundSourceRequest(
      owner.owner.owner.getContext(), 
      ((FundSource)owner.owner.owner.fundSources
      .get(owner.owner.owner.pendingDeleteIndex))
      .getFundSourceId());
    new DeleteFundSourceTask(owner.owner.owner, 
      owner.owner.owner.getContext()).execute(
      new ServerRequest[] { request });
  }
}
