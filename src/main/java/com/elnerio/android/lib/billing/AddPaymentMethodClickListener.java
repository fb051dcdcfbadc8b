/*
 * Handles a tap on the add-new row of the saved payment method dialog, closing that dialog with a
 * result code picked from the session's configured wallet types.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.enums.EWalletType;

import java.util.List;

final class AddPaymentMethodClickListener
  implements View.OnClickListener
{
  final SelectPaymentMethodDialog owner;

  AddPaymentMethodClickListener(SelectPaymentMethodDialog dialog)
  {
    owner = dialog;
  }

  public final void onClick(View v)
  {
    List availableTypes = 
      CheckoutSession.getInstance()
      .getPosConfiguration()
      .getAvailableTypes();
    // Only credit cards available: go straight to the card form
    if (availableTypes.size() == 1)
    {
      if (availableTypes.contains(EWalletType.CreditCard))
      {
        owner.dismissWithResult(2);
        return; }
    }
    // Reached with no types, several types, or one type other than credit card.
    owner.dismissWithResult(9);
  }
}
