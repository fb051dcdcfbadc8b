/*
 * Handles a tap on a payment type row. It may first store a fund source for the carrier or Dwolla,
 * and it runs an invoice-item check for Klarna and Dwolla that ends the tap with an alert when it
 * throws. It then either starts PayPal setup for item id 0 or closes the dialog with the item id
 * as the result.
 */
package com.elnerio.android.lib.billing;

import android.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.KlarnaUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.DwollaFundSource;
import com.elnerio.android.lib.model.PaymentChoice;

final class PaymentTypeClickListener
  implements AdapterView.OnItemClickListener
{
  final SelectPaymentTypeDialog owner;

  PaymentTypeClickListener(SelectPaymentTypeDialog dialog)
  {
    owner = dialog;
  }

  public final void onItemClick(AdapterView adapterView, View view, int position, long id)
  {
    PaymentChoice paymentChoice = 
      (PaymentChoice)owner.paymentTypesList.getAdapter()
      .getItem(position);
    // Carrier billing is matched by the session's operator name; storing it does not stop the
    // checks below.
    if (paymentChoice.getName().equals(
      CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME")))
    {
      CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", 
        CheckoutSession.getInstance().getCarrierBilling());
    }
    if (paymentChoice.getName().equals(
      ResourceLoader.getString(
      R.string.klarna_product_name))) {
      // On failure the method returns before the dialog is dismissed, so the list stays open for
      // another choice.
      try {
        KlarnaUtils.requireInvoiceItems("Klarna");
      } catch (Exception e) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(owner.getContext());
        alertDialog.setMessage(e.getMessage());
        alertDialog.show();
        Log.e(SelectPaymentTypeDialog.getDialogTag(), 
          e.getMessage());
        return;
      }
    }
    if (paymentChoice.getName().equals("Dwolla")) {
      try {
        String name = paymentChoice.getName();
        KlarnaUtils.requireInvoiceItems(name);
      } catch (Exception e) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(owner.getContext());
        alertDialog.setMessage(e.getMessage());
        alertDialog.show();
        Log.e(SelectPaymentTypeDialog.getDialogTag(), 
          e.getMessage());
        return;
      }
      // Dwolla is stored only once the check has passed; Klarna never stores a fund source here.
      DwollaFundSource dwollaSelected = new DwollaFundSource();
      CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", 
        dwollaSelected);
    }
    // Item id 0 starts the PayPal flow; other ids are the result to dismiss with
    if (id == 0L) {
      PaypalInitTask paypalInitTask = new PaypalInitTask(
        owner, owner.getContext());
      paypalInitTask.execute(new Void[0]);
    }
    else {
      // The long row id is narrowed to int, e.g. id 3 closes the dialog with result 3.
      int paymentMethod = (int)id;
      owner.dismissWithResult(paymentMethod);
    }
  }
}
