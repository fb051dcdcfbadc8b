/*
 * Builds the rows for a list of saved fund sources, making new views on each getView call. Each
 * row is a horizontal LinearLayout holding a 32dp delete icon and an info area that fills the
 * remaining width. The info area holds the source's small icon and a label. The delete icon and
 * the info area both take the row position as their view id, so the click listeners supplied by
 * the caller can read the index with getId(). The label text depends on the concrete FundSource
 * subtype. The info area stops being clickable when the session does not accept that card type, or
 * does not accept PayPal.
 */
package com.elnerio.android.lib.view.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.CreditCardFundSource;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.model.QiwiPaymentMethod;

import java.util.ArrayList;
import java.util.List;

public final class PaymentMethodAdapter extends BaseAdapter {
	private Context context;
	private ArrayList items = new ArrayList();
	private OnClickListener deleteClickListener;
	private OnClickListener rowClickListener;

	public PaymentMethodAdapter(Context context, List<?> items,
			OnClickListener deleteClickListener, OnClickListener rowClickListener) {
		this.context = context;
		// The constructor throws ClassCastException if the list is not an ArrayList. The adapter
		// keeps the caller's list rather than a copy.
		this.items = (ArrayList) items;
		this.deleteClickListener = deleteClickListener;
		this.rowClickListener = rowClickListener;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// Because the id is just the position, a row's id shifts after removeItem removes an
		// earlier element.
		return position;
	}

	/**
	 * Removes the item from the shared list but does not call notifyDataSetChanged, so the list
	 * view refreshes only when the caller does.
	 */
	public void removeItem(int position) {
		items.remove(position);
	}

	public ArrayList getItems() {
		return items;
	}

	public boolean isEmpty() {
		if (getCount() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * A listener is attached only while getView builds a row, so a new listener reaches only rows
	 * built after this call.
	 */
	public void setRowClickListener(OnClickListener rowClickListener) {
		this.rowClickListener = rowClickListener;
	}

	public void setDeleteClickListener(OnClickListener deleteClickListener) {
		this.deleteClickListener = deleteClickListener;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		FundSource fundSource = (FundSource) items.get(position);
		boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
		LinearLayout rowLayout = new LinearLayout(context);
		{ // configure
			rowLayout.setGravity(Gravity.CENTER_VERTICAL);

			if (isTablet) {
				rowLayout.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, DimenUtils.dpToPx(60)));
			} else {
				rowLayout.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, DimenUtils.dpToPx(50)));
			}

			rowLayout.setPadding(DimenUtils.dpToPx(10), 0,
					DimenUtils.dpToPx(10), 0);
		}

		ImageView deleteView = new ImageView(context);
		{ // configure
			// The row index is stored as the view id so one shared delete listener can tell which
			// row was tapped.
			deleteView.setId(position);
			deleteView.setOnClickListener(deleteClickListener);
			deleteView.setImageBitmap(ResourceLoader
					.getBitmap(R.drawable.zooz_delete));
			deleteView.setEnabled(true);
			deleteView.bringToFront();
		}

		RelativeLayout infoRowLayout = new RelativeLayout(context);
		// Width 0 with weight 1 makes the info area take all the width the delete icon leaves
		// free.
		LinearLayout.LayoutParams infoRowParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.FILL_PARENT, 1f);
		{ // configure
			infoRowLayout.setId(position);
			infoRowLayout.setOnClickListener(rowClickListener);
			infoRowLayout.setClickable(true);
			infoRowLayout.setEnabled(true);
		}

		RelativeLayout cardIconLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams cardIconLayoutParams;
		{ // configure
			// This is the anchor id that the label's LEFT_OF and RIGHT_OF rules refer to below.
			cardIconLayout.setId(121);
			if (isTablet) {
				cardIconLayoutParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(80),
						ViewGroup.LayoutParams.FILL_PARENT);
			} else {
				cardIconLayoutParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(70),
						ViewGroup.LayoutParams.FILL_PARENT);
			}
		}

		ImageView cardIconImage = new ImageView(context);
		RelativeLayout.LayoutParams cardIconImageParams;
		{ // configure
			if (isTablet) {
				cardIconImageParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(65),
						DimenUtils.dpToPx(40));
			} else {
				cardIconImageParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(55),
						DimenUtils.dpToPx(30));
			}
			cardIconImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			cardIconImage.setImageBitmap(ResourceLoader.getBitmap(fundSource
							.getSmallIconRes()));
		}

		// The label depends on the subtype: a card shows "**** " plus its last four digits and a
		// trailing space (4242 gives "**** 4242 "), PayPal shows the email, Qiwi shows the phone
		// number, ELV shows the masked account, and any other type shows its name.
		TextView cardTailOrNameText = new TextView(context);
		if (fundSource instanceof CreditCardFundSource) {
			CreditCardFundSource creditCard = (CreditCardFundSource) fundSource;
			cardTailOrNameText.setText("**** "
					+ creditCard.getLastFourDigits() + " ");
			// Only the info area is disabled here; the delete icon keeps its listener, so an
			// unsupported card can still be removed.
			if (!CheckoutSession.getInstance().hasFundSource(creditCard.getCardType())) {
				infoRowLayout.setClickable(false);
			}
		} else if (fundSource instanceof PayPalPaymentMethod) {
			String accountEmail = ((PayPalPaymentMethod) fundSource).getAccountEmail();
			// A PayPal entry with a null or empty email shows the add-PayPal prompt instead of an
			// address.
			if (accountEmail == null || accountEmail.length() == 0) {
				cardTailOrNameText.setText(ResourceLoader.getString(R.string.add_paypal));
			} else {
				cardTailOrNameText.setText(accountEmail);
				cardTailOrNameText.setSingleLine();
			}
			if (!CheckoutSession.getInstance().getBoolean("IS_PAYPAL_ACCEPTED")) {
				infoRowLayout.setClickable(false);
			}
		} else if (fundSource instanceof QiwiPaymentMethod) {
			cardTailOrNameText.setText(((QiwiPaymentMethod) fundSource).getCellphoneNumber());
		} else if (fundSource instanceof ElvFundSource) {
			String accountNumber = ((ElvFundSource) fundSource).getAccountNumber();
			cardTailOrNameText.setText("**** " + accountNumber);
		} else { // any other fund source type
			cardTailOrNameText.setText(fundSource.getName());
		}
		RelativeLayout.LayoutParams cardTailOrNameTextParams;
		{ // configure
			// The label width depends on orientation: 150dp on a portrait phone, 220dp on a
			// portrait tablet, and the full remaining width in landscape.
			if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT") && !isTablet) {
				cardTailOrNameTextParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(150),
						ViewGroup.LayoutParams.WRAP_CONTENT);
			} else if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT") && isTablet) {
				cardTailOrNameTextParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(220),
						ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				cardTailOrNameTextParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			cardTailOrNameTextParams
					.addRule(RelativeLayout.CENTER_VERTICAL);
			if (isTablet)
				cardTailOrNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
			else
				cardTailOrNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
			cardTailOrNameText.setTextColor(0xff221f1f);
		}

		LinearLayout.LayoutParams deleteViewParams = new LinearLayout.LayoutParams(
				DimenUtils.dpToPx(32),
				DimenUtils.dpToPx(32));
		// LinearLayout places children in the order they are added. Adding the delete icon first
		// therefore puts it at the left in RTL, while the other branch adds it last so it sits at
		// the right. The label is right-aligned and the card icon is pinned to the right edge.
		if (CheckoutSession.isRtlLanguage()) {
			cardTailOrNameText.setGravity(Gravity.RIGHT);
			deleteViewParams.rightMargin = DimenUtils.dpToPx(5);
			cardIconLayoutParams.leftMargin = DimenUtils
					.dpToPx(5);
			cardIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			cardTailOrNameTextParams.addRule(RelativeLayout.LEFT_OF, 121);
			rowLayout.addView(deleteView, deleteViewParams);
			rowLayout.addView(infoRowLayout, infoRowParams);

			infoRowLayout.addView(cardTailOrNameText, cardTailOrNameTextParams);

			cardIconLayout.addView(cardIconImage, cardIconImageParams);
			infoRowLayout.addView(cardIconLayout, cardIconLayoutParams);

		} else {
			// In left-to-right layout the delete icon gets a 5dp left margin, and the card icon is
			// pinned left with a 5dp gap before the label.
			deleteViewParams.leftMargin = DimenUtils.dpToPx(5);
			cardIconLayoutParams.rightMargin = DimenUtils
					.dpToPx(5);
			cardIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			cardTailOrNameTextParams.addRule(RelativeLayout.RIGHT_OF, 121);
			rowLayout.addView(infoRowLayout, infoRowParams);

			infoRowLayout.addView(cardIconLayout, cardIconLayoutParams);
			cardIconLayout.addView(cardIconImage, cardIconImageParams);
			infoRowLayout.addView(cardTailOrNameText, cardTailOrNameTextParams);
			rowLayout.addView(deleteView, deleteViewParams);
		}

		rowLayout.setClickable(true);

		return rowLayout;
	}
}
