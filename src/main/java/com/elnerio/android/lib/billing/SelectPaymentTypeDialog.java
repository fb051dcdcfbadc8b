/*
 * Lists the payment types a customer can start a new payment with. createContentView builds the
 * header, title, type list and footer, fills the list from the session's configured payment
 * choices, and sets a PaymentTypeClickListener on it. In authorize mode the choices are filtered
 * first. PaypalInitTask locks and unlocks paymentTypesList while PayPal setup runs.
 */
package com.elnerio.android.lib.billing;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.PaymentChoice;
import com.elnerio.android.lib.view.adapter.LineItemAdapter;
import com.elnerio.android.lib.view.drawable.DividerView;

import java.util.ArrayList;

public class SelectPaymentTypeDialog extends CheckoutDialog
{
  /**
   * Assigned only in createContentView; read by the click listener, PaypalInitTask and
   * getTypesList.
   */
  ListView paymentTypesList;
  /**
   * Built from the class name, while getDialogTag returns a fixed string; PaypalInitTask logs with
   * this, and PaymentTypeClickListener with getDialogTag.
   */
  static final String TAG = SelectPaymentTypeDialog.class
    .getSimpleName();

  public SelectPaymentTypeDialog()
  {
    // The dialog's context is the checkout flow's current activity.
    super(CheckoutFlow.getInstance().getActivity());
  }

  protected static String getDialogTag() {
    return "SelectPaymentTypeDialog";
  }

  @Override
  protected final View createContentView() {
    boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
    RelativeLayout dialogLayout = new RelativeLayout(getContext());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    dialogLayout.setLayoutParams(params);
    dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    dialogLayout.setBackgroundColor(-1118482);
    HeaderView headerView = new HeaderView(getContext());
    headerView.setId(60);
    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialogLayout.addView(headerView, headerParams);
    int margin = DimenUtils.dpToPx(10);
    DividerView sep = new DividerView(getContext(), true);
    sep.setId(61);
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
    // Tablets use a 30dp divider margin. The margin stays 10dp and gives the title its vertical
    // padding on both sizes.
    if (isTablet)
      p.setMargins(DimenUtils.dpToPx(30), 0, 
        DimenUtils.dpToPx(30), 0);
    else {
      p.setMargins(margin, 0, margin, 0);
    }
    p.addRule(RelativeLayout.BELOW, headerView.getId());
    dialogLayout.addView(sep, p);
    boolean isAuthorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
    TextView paymentTypeView = new TextView(getContext());
    // The method title is used in authorize mode or when the flow's back stack holds 6; otherwise
    // the type title is used.
    if ((isAuthorize) || (CheckoutFlow.getInstance().getBackStack().contains(Integer.valueOf(6))))
    {
      paymentTypeView.setText(
        ResourceLoader.getString(R.string.select_payment_method_title));
    }
    else {
      paymentTypeView
        .setText(ResourceLoader.getString(R.string.select_payment_type));
    }

    // The list is created before the size branch so both branches can set its padding; the 5dp
    // bottom padding is the same on both.
    this.paymentTypesList = new ListView(getContext());
    this.paymentTypesList.setVerticalScrollBarEnabled(true);
    if (isTablet) {
      paymentTypeView.setPadding(
        DimenUtils.dpToPx(30), margin, 
        DimenUtils.dpToPx(30), margin);
      paymentTypeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
      this.paymentTypesList.setPadding(
        DimenUtils.dpToPx(30), 0, 
        DimenUtils.dpToPx(30), 
        DimenUtils.dpToPx(5));
    }
    else {
      paymentTypeView.setPadding(margin, margin, margin, 
        margin);
      paymentTypeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
      this.paymentTypesList.setPadding(margin, 0, margin, 
        DimenUtils.dpToPx(5));
    }
    Typeface defaultBold = Typeface.DEFAULT_BOLD;
    paymentTypeView.setTypeface(defaultBold);
    paymentTypeView.setTextColor(-14541025);
    paymentTypeView.setId(62);
    // Keeps the title to one line whatever its length.
    paymentTypeView.setSingleLine();
    RelativeLayout.LayoutParams paymentTypeParams = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    paymentTypeParams.addRule(RelativeLayout.BELOW, sep.getId());
    if (CheckoutSession.getInstance().isRtlLanguage())
      paymentTypeView.setGravity(Gravity.RIGHT);
    dialogLayout.addView(paymentTypeView, paymentTypeParams);
    if (isAuthorize) {
      // Only credit card, PayPal and ELV can be used for authorization
      ArrayList availablePayments = 
        CheckoutSession.getInstance()
        .getPosConfiguration()
        .getPaymentChoices();
      ArrayList authorizePayments = new ArrayList();
      // Example: choices named by the add-credit-card text, Klarna and PayPal give a list of the
      // card and PayPal entries, in the same order; if none match, the list is empty.
      for (int i = 0; i < availablePayments.size(); i++) {
        // The card choice is matched by its localized string, PayPal and ELV by fixed names.
        if ((((PaymentChoice)availablePayments.get(i)).getName().equals(
          ResourceLoader.getString(
          R.string.add_credit_card))) || 
          (((PaymentChoice)availablePayments.get(i)).getName().equals(
          "PayPal")) || 
          (((PaymentChoice)availablePayments.get(i)).getName()
          .equals("ELV"))) {
          authorizePayments.add(availablePayments.get(i));
        }
      }
      this.paymentTypesList.setAdapter(new LineItemAdapter(getContext(), 
        authorizePayments));
    } else {
      // Outside authorize mode every configured choice is listed, including those
      // PaymentTypeClickListener treats specially.
      this.paymentTypesList.setAdapter(new LineItemAdapter(getContext(), 
        CheckoutSession.getInstance()
        .getPosConfiguration()
        .getPaymentChoices()));
    }

    // Row taps either start PayPal setup or close the dialog with the row id as the result.
    this.paymentTypesList
      .setOnItemClickListener(new PaymentTypeClickListener(this));
    FooterView footer = new FooterView(getContext());
    // Id 63 here; SelectPaymentMethodDialog uses 64 for its footer.
    footer.setId(63);
    RelativeLayout.LayoutParams paymentTypesParams = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    paymentTypesParams.addRule(RelativeLayout.BELOW, paymentTypeView.getId());
    // The list sits between the title and the bottom-pinned footer.
    paymentTypesParams.addRule(RelativeLayout.ABOVE, footer.getId());
    dialogLayout.addView(this.paymentTypesList, paymentTypesParams);
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    dialogLayout.addView(footer, footerParams);
    return dialogLayout;
  }

  /**
   * Exposes the list built by createContentView; it is null before that runs.
   */
  public final ListView getTypesList() {
    return this.paymentTypesList;
  }
}
