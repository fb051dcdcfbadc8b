/*
 * Shows the customer's saved fund sources with an add-new row, and lets a row be selected or
 * deleted. createContentView builds the views; the constructor then fills the list, putting a
 * pending selected card or PayPal account at its head, and wires the row, delete and add
 * listeners. Deletes go through a confirmation dialog tracked by deleteDialog and
 * pendingDeleteIndex. saveState keeps the adapter, index and dialog in a static map, so the next
 * instance built with the inherited forced flag reuses them instead of starting over.
 */
package com.elnerio.android.lib.billing;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.ConfirmDialog;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.view.adapter.PaymentMethodAdapter;
import com.elnerio.android.lib.view.drawable.DividerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SelectPaymentMethodDialog extends CheckoutDialog
{
  private View.OnClickListener selectListener;
  private View.OnClickListener deleteListener;
  ListView paymentMethodsList;
  PaymentMethodAdapter adapter;
  /**
   * Rows shown by the adapter; the constructor may remove or insert at index 0, and the delete
   * listeners index into it.
   */
  List fundSources;
  private CreditCardPaymentMethod selectedCard;
  private PayPalPaymentMethod selectedAccount;
  private TextView addNewButton;
  ConfirmDialog deleteDialog;
  private ImageView addIcon;
  /**
   * Row index awaiting delete confirmation, -1 when none; set by the delete button and read once
   * the confirmation is dismissed.
   */
  int pendingDeleteIndex;
  /**
   * Static so it outlives this instance; filled by saveState and emptied by the next forced
   * constructor.
   */
  private static Map savedState;

  public SelectPaymentMethodDialog()
  {
    super(CheckoutFlow.getInstance().getActivity());

    // Restore the state kept by saveState()
    if (forced)
    {
      // Needs a prior saveState(): a missing map or key makes this unboxing fail.
      pendingDeleteIndex = 
        ((Integer)savedState.get("fundSourceToDelete")).intValue();
      adapter = ((PaymentMethodAdapter)savedState.get("adapter"));
      // The restored adapter is attached to the list built for this instance.
      paymentMethodsList.setAdapter(adapter);
      paymentMethodsList.invalidate();
      adapter.notifyDataSetChanged();
      deleteDialog = 
        ((ConfirmDialog)savedState.get("deleteDialog"));
      // Emptying the map means each forced construction needs its own saveState() call first.
      savedState.clear();
    }
    else
    {
      pendingDeleteIndex = -1;
    }
    // addNewButton, addIcon and paymentMethodsList are assigned only in createContentView, so that
    // method has to have run before this point.
    AddPaymentMethodClickListener addListener = 
      new AddPaymentMethodClickListener(this);
    addNewButton.setOnClickListener(addListener);
    addIcon.setOnClickListener(addListener);
    // The list is edited in place below and handed to the adapter.
    fundSources = CheckoutSession.getInstance().getFundSources();
    FundSource selected = 
      (FundSource)CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
    if ((selected instanceof CreditCardPaymentMethod))
      selectedCard = ((CreditCardPaymentMethod)selected);
    else {
      if ((selected instanceof PayPalPaymentMethod)) {
        selectedAccount = ((PayPalPaymentMethod)selected);
      }
    }
    // Example: a selected card disables the add button and goes to row 0, while a non-pending
    // PayPal account or no selection leaves the list untouched and the button enabled.
    if ((selectedCard == null) && ((selectedAccount == null) || (selectedAccount.getStatus() != FundSourceStatus.PENDING)))
    {
      addNewButton.setEnabled(true);
    }
    else {
      // A new, not yet saved fund source is shown first in the list
      addNewButton.setEnabled(false);
      // Only a head entry with PENDING status is removed; a non-pending head stays and the new
      // entry is inserted before it.
      if (!fundSources.isEmpty()) {
        if (((FundSource)fundSources.get(0)).getStatus() == FundSourceStatus.PENDING) {
          fundSources.remove(0);
        }

      }

      // A selected card is inserted whatever its status; a PayPal account only when pending.
      if (selectedCard != null)
        fundSources.add(0, selectedCard);
      else if ((selectedAccount != null) && (selectedAccount.getStatus() == FundSourceStatus.PENDING))
      {
        fundSources.add(0, selectedAccount);
      }

    }

    // Each listener holds this dialog as its owner, so new ones are needed even when the adapter
    // is restored.
    deleteListener = new FundSourceClickListener(this);
    selectListener = new FundSourceSelectListener(this);
    // A new adapter is built only on first show. A restored adapter keeps its rows and gets the
    // new row and delete listeners.
    if (!forced) {
      adapter = 
        new PaymentMethodAdapter(getContext(), fundSources, deleteListener, selectListener);

      paymentMethodsList.setAdapter(adapter);
    } else {
      adapter.setRowClickListener(selectListener);
      adapter.setDeleteClickListener(deleteListener);
    }
  }
  /**
   * Log tag used by FundSourceSelectListener.
   */
  protected static String getDialogTag() {
    return "SelectPaymentMethodDialog";
  }

  /**
   * Views are placed by id in a RelativeLayout. Ids 60 to 66 must stay distinct within this
   * layout.
   */
  @Override
  protected final View createContentView()
  {
    boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
    RelativeLayout dialogLayout = new RelativeLayout(getContext());
    LinearLayout.LayoutParams params = 
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    params.gravity = Gravity.CENTER_HORIZONTAL;
    dialogLayout.setLayoutParams(params);
    dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
    dialogLayout.setBackgroundColor(-1118482);
    dialogLayout.setScrollbarFadingEnabled(true);
    dialogLayout.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    HeaderView headerView = new HeaderView(getContext());
    headerView.setId(60);
    LinearLayout.LayoutParams headerParams = 
      new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    dialogLayout.addView(headerView, headerParams);
    // Side margin is 10dp on phones and 30dp on tablets; it is used by the divider, the list and
    // the tablet title padding.
    int margin = DimenUtils.dpToPx(10);
    if (isTablet) margin = DimenUtils.dpToPx(30);
    DividerView sep = new DividerView(getContext(), true);
    sep.setId(61);
    // The divider is 1 pixel high, not 1dp.
    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
    p.setMargins(margin, 0, margin, 0);
    p.addRule(RelativeLayout.BELOW, headerView.getId());
    dialogLayout.addView(sep, p);
    // Authorize mode only changes the title text here; FundSourceSelectListener ignores row taps
    // in that mode.
    boolean isAuthorize = CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE");
    TextView paymentTypeView = new TextView(getContext());
    if (isAuthorize) {
      paymentTypeView.setText(
        ResourceLoader.getString(R.string.select_payment_method_title_authorize));
    }
    else {
      paymentTypeView.setText(
        ResourceLoader.getString(R.string.select_payment_method_title));
    }
    if (isTablet) {
      paymentTypeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
      paymentTypeView.setPadding(
        margin, 
        DimenUtils.dpToPx(10), 
        margin, 
        DimenUtils.dpToPx(10));
    }
    else
    {
      paymentTypeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0F);
      // On phones the side padding is a fixed 20dp, and the margin sets only the bottom padding.
      paymentTypeView.setPadding(
        DimenUtils.dpToPx(20), 
        DimenUtils.dpToPx(7), 
        DimenUtils.dpToPx(20), 
        margin);
    }
    Typeface defaultBold = Typeface.DEFAULT_BOLD;
    paymentTypeView.setTypeface(defaultBold);
    paymentTypeView.setId(62);
    paymentTypeView.setTextColor(-14541025);
    RelativeLayout.LayoutParams paymentTypeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    paymentTypeParams.addRule(RelativeLayout.BELOW, sep.getId());
    // Right-aligned for right-to-left languages.
    if (CheckoutSession.getInstance().isRtlLanguage())
      paymentTypeView.setGravity(Gravity.RIGHT);
    dialogLayout.addView(paymentTypeView, paymentTypeParams);
    LinearLayout addNewLayout = new LinearLayout(getContext());
    addNewLayout.setOrientation(LinearLayout.HORIZONTAL);
    AbsListView.LayoutParams addLayoutParams = null;
    if (isTablet) {
      addLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    else
    {
      addLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    addNewLayout.setPadding(DimenUtils.dpToPx(10), 0, DimenUtils.dpToPx(10), 0);
    addNewLayout.setGravity(Gravity.CENTER_VERTICAL);
    addNewLayout.setLayoutParams(addLayoutParams);
    addIcon = new ImageView(getContext());
    addIcon.setImageBitmap(
      ResourceLoader.getBitmap(R.drawable.zooz_ic_input_add));
    addIcon.setEnabled(true);
    LinearLayout.LayoutParams addIconParams = 
      new LinearLayout.LayoutParams(
      DimenUtils.dpToPx(32), 
      DimenUtils.dpToPx(32));
    addIconParams.gravity = Gravity.CENTER_VERTICAL;
    addNewButton = new TextView(getContext());
    addNewButton.setGravity(Gravity.CENTER_VERTICAL);
    // Weight 1 lets the label take the width left over by the 32dp icon.
    LinearLayout.LayoutParams addNewParams = 
      new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
    addNewButton.setText(
      ResourceLoader.getString(R.string.add_new_payment_method));
    addNewButton.setEnabled(true);
    addNewParams.gravity = Gravity.CENTER_VERTICAL;
    addNewButton.setTextColor(-14541025);
    if (isTablet) {
      addNewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
    }
    else
    {
      addNewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
    }

    // Both branches keep the label's weight; they swap which child comes first and which side of
    // the label gets the 10dp margin.
    if (CheckoutSession.getInstance().isRtlLanguage()) {
      addNewParams.rightMargin = DimenUtils.dpToPx(10);
      addNewButton.setGravity(Gravity.RIGHT);
      addNewLayout.addView(addIcon, addIconParams);
      addNewLayout.addView(addNewButton, addNewParams);
    }
    else {
      addNewParams.leftMargin = DimenUtils.dpToPx(10);
      addNewLayout.addView(addNewButton, addNewParams);
      addNewLayout.addView(addIcon, addIconParams);
    }
    FooterView footer = new FooterView(getContext());
    footer.setId(64);
    this.paymentMethodsList = new ListView(getContext());
    this.paymentMethodsList.setId(66);
    this.paymentMethodsList.setVerticalScrollBarEnabled(true);
    RelativeLayout.LayoutParams paymentMethodsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    this.paymentMethodsList.setPadding(margin, 0, margin, 0);
    paymentMethodsParams.addRule(RelativeLayout.BELOW, paymentTypeView.getId());
    // The footer's id is set before this rule reads it; RelativeLayout resolves the reference even
    // though the footer is added later.
    paymentMethodsParams.addRule(RelativeLayout.ABOVE, footer.getId());
    // The add-new row is a list footer, so it scrolls after the last fund source; it is added
    // before the constructor calls setAdapter, which older Android versions require.
    this.paymentMethodsList.addFooterView(addNewLayout);
    dialogLayout.addView(
      this.paymentMethodsList, paymentMethodsParams);
    RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    footerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    // The footer is pinned to the bottom, and the list fills the space between the title and the
    // footer.
    dialogLayout.addView(footer, footerParams);
    return dialogLayout;
  }

  /**
   * Stores references under fixed keys; the constructor reads back the index, the adapter and the
   * delete dialog.
   */
  public final void saveState()
  {
    savedState = new HashMap();
    // The index is boxed so it fits the untyped map; the constructor unboxes it with intValue().
    savedState.put(
      "fundSourceToDelete", Integer.valueOf(pendingDeleteIndex));
    savedState.put("paymentMethods", paymentMethodsList);
    savedState.put("adapter", adapter);
    savedState.put("dltListener", deleteListener);
    savedState.put("selectListener", selectListener);
    savedState.put("fundSources", fundSources);
    savedState.put("deleteDialog", deleteDialog);
  }
  public final boolean isDeleteDialogShowing() {
    // Null-safe, unlike hide and show below, which need deleteDialog set by a delete tap or a
    // restore.
    return (deleteDialog != null) && (deleteDialog.isShowing());
  }
  public final void hideDeleteDialog() {
    deleteDialog.dismiss();
  }
  public final void showDeleteDialog() {
    deleteDialog.show();
  }
  /**
   * Back from the saved fund sources leaves the checkout instead of returning to an earlier
   * screen.
   */
  public final boolean canNavigateBack() {
    return false;
  }
}
