/*
 * Cancel button of the delete confirmation: resets the pending row index to -1, the value a fresh
 * dialog starts with, and closes the confirmation.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

final class CancelDeleteListener
  implements View.OnClickListener
{
  final FundSourceClickListener owner;

  CancelDeleteListener(FundSourceClickListener listener)
  {
    owner = listener;
  }

  public final void onClick(View view)
  {
    owner.owner.pendingDeleteIndex = -1;
    owner.owner.deleteDialog.dismiss();
  }
}
