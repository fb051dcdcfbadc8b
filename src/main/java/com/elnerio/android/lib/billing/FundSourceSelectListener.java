/*
 * Row tap in the saved payment method dialog: outside authorize mode it stores the tapped fund
 * source as the session's selection and closes the dialog with result 1. Klarna and Dwolla rows
 * first go through KlarnaUtils.requireInvoiceItems; if that throws, its message is shown in an
 * alert and logged, and nothing is selected.
 */
package com.elnerio.android.lib.billing;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.KlarnaUtils;
import com.elnerio.android.lib.model.FundSource;

final class FundSourceSelectListener
  implements View.OnClickListener
{
  final SelectPaymentMethodDialog owner;

  FundSourceSelectListener(SelectPaymentMethodDialog dialog)
  {
    owner = dialog;
  }

  public final void onClick(View v)
  {
    boolean isAuthorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
    // In authorize mode a row tap has no effect.
    if (!isAuthorize) {
      // The view id is used as the index into fundSources.
      final FundSource fundSource = 
        (FundSource)owner.fundSources.get(v.getId());
      if ((fundSource.getName().equals("Klarna")) || (fundSource.getName().equals("Dwolla")))
      {
        try {
          String name = fundSource.getName();
          KlarnaUtils.requireInvoiceItems(name);
        } catch (Exception e) {
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(owner.getContext());
          alertDialog.setMessage(e.getMessage());
          alertDialog.show();
          Log.e(SelectPaymentMethodDialog.getDialogTag(), 
            e.getMessage());
          return;
        }
      }
      CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", 
        fundSource);
      owner.dismissWithResult(1);
    }
  }
}
