/*
 * Confirm button of the delete confirmation; it attaches a dismiss listener before closing the
 * dialog, so the delete request is sent only once the dialog has gone.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

final class DeleteClickListener
  implements View.OnClickListener
{
  final FundSourceClickListener owner;

  DeleteClickListener(FundSourceClickListener listener)
  {
    owner = listener;
  }

  public final void onClick(View v)
  {
    owner.owner.deleteDialog
      .setOnDismissListener(new DeleteDismissListener(this));

    owner.owner.deleteDialog.dismiss();
  }
}
