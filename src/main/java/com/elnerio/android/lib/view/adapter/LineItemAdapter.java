/*
 * Builds one list row for each payment choice in the list passed in, creating a fresh
 * RelativeLayout on every getView call without reusing convertView. Each row holds an icon box
 * (icon plus dotted divider), a title and an arrow. The session's IS_TABLET flag picks the sizes,
 * and CheckoutSession.isRtlLanguage() mirrors which side each part sits on. getItemId and getView
 * cast elements to PaymentChoice, so every element must be one. The icon box carries id 121, and
 * the title is placed beside it through LEFT_OF or RIGHT_OF rules that use that id.
 */
package com.elnerio.android.lib.view.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.PaymentChoice;
import com.elnerio.android.lib.view.drawable.ArrowStateDrawable;

import java.util.ArrayList;

public final class LineItemAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The constructor replaces this empty list with the caller's list reference, so the adapter
	 * reads the caller's list directly.
	 */
	private ArrayList items = new ArrayList();

	public LineItemAdapter(Context context, ArrayList items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		// The row id is the choice's own id, not its position. A non-PaymentChoice element throws
		// ClassCastException here.
		return ((PaymentChoice) items.get(position)).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PaymentChoice fundChoice = (PaymentChoice) items.get(position);
		// Read on every call, this flag picks each size in the row: height 60dp or 50dp, icon box
		// width 100dp or 70dp, icon 65x40dp or 55x30dp, and title 20sp or 18sp.
		boolean isTablet = CheckoutSession
				.getInstance().getBoolean("IS_TABLET");
		RelativeLayout rowLayout = new RelativeLayout(context);
		{ // configure
			rowLayout.setGravity(Gravity.CENTER_VERTICAL);
			if (isTablet) {
				rowLayout.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, DimenUtils.dpToPx(60)));
			} else {
				rowLayout.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, DimenUtils.dpToPx(50)));
			}
		}

		RelativeLayout.LayoutParams layoutIconLayoutParams;
		RelativeLayout layoutIconLayout = new RelativeLayout(context);
		{ // configure
			if (isTablet) {
				layoutIconLayoutParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(100),
						RelativeLayout.LayoutParams.FILL_PARENT);
			} else {
				layoutIconLayoutParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(70),
						RelativeLayout.LayoutParams.FILL_PARENT);
			}
			// 121 is the anchor for the title's LEFT_OF and RIGHT_OF rules below, so the id and
			// those rules must change together.
			layoutIconLayout.setId(121);
		}

		ImageView layoutIconImage = new ImageView(context);
		RelativeLayout.LayoutParams layoutIconImageParams;
		{ // configure
			if (isTablet) {
				layoutIconImageParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(65),
						DimenUtils.dpToPx(40));
			} else {
				layoutIconImageParams = new RelativeLayout.LayoutParams(
						DimenUtils.dpToPx(55),
						DimenUtils.dpToPx(30));
			}
		}
		layoutIconImageParams
				.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutIconImage.setImageBitmap(ResourceLoader.getBitmap(fundChoice
				.getIconRes()));

		// The 2x42dp dotted divider sits inside the icon box and is pinned to the box edge that
		// faces the title.
		ImageView layoutDividerImage = new ImageView(context);
		layoutDividerImage.setImageBitmap(ResourceLoader
				.getBitmap(R.drawable.zooz_dotted_line));
		RelativeLayout.LayoutParams layoutDividerImageParams = new RelativeLayout.LayoutParams(
				DimenUtils.dpToPx(2),
				DimenUtils.dpToPx(42));
		layoutDividerImageParams
				.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView layoutTitleText = new TextView(context);
		RelativeLayout.LayoutParams layoutTitleTextParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutTitleTextParams
				.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutTitleText.setText(fundChoice.getName());

		// For example, on a phone the 18sp title sits inside a 50dp row, and its CENTER_VERTICAL
		// rule keeps it centred beside the icon box.
		if (isTablet)
			layoutTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		else
			layoutTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		layoutTitleText.setTextColor(0xff221f1f);
		ImageView layoutArrowImage = new ImageView(context);
		RelativeLayout.LayoutParams layoutArrowImageParams = new RelativeLayout.LayoutParams(
				DimenUtils.dpToPx(18),
				DimenUtils.dpToPx(34));
		layoutArrowImageParams
				.addRule(RelativeLayout.CENTER_VERTICAL);

		// In the mirrored layout the icon box goes to the right with a 10dp left margin, and the
		// title sits to its left. The arrow and the divider are pinned left, and the arrow
		// drawable is built with true so it loads the right-side arrow bitmaps.
		if (CheckoutSession.isRtlLanguage()) {
			layoutIconLayoutParams.leftMargin = DimenUtils.dpToPx(10);
			layoutIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutTitleTextParams.addRule(RelativeLayout.LEFT_OF, 121);
			layoutArrowImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutDividerImageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutArrowImage.setBackgroundDrawable(new ArrowStateDrawable(
					true));
			rowLayout.addView(layoutArrowImage, layoutArrowImageParams);
			rowLayout.addView(layoutTitleText, layoutTitleTextParams);
			layoutIconLayout.addView(layoutDividerImage,
					layoutDividerImageParams);
			layoutIconLayout.addView(layoutIconImage,
					layoutIconImageParams);
			rowLayout.addView(layoutIconLayout, layoutIconLayoutParams);
		} else {
			// The left-to-right case mirrors the branch above: icon box at left with a 10dp right
			// margin, title to its right, arrow and divider pinned right.
			layoutIconLayoutParams.rightMargin = DimenUtils.dpToPx(10);
			layoutIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutTitleTextParams.addRule(RelativeLayout.RIGHT_OF, 121);
			layoutArrowImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutDividerImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutArrowImage.setBackgroundDrawable(new ArrowStateDrawable(
					false));
			rowLayout.addView(layoutIconLayout, layoutIconLayoutParams);
			layoutIconLayout.addView(layoutIconImage,
					layoutIconImageParams);
			layoutIconLayout.addView(layoutDividerImage,
					layoutDividerImageParams);
			rowLayout.addView(layoutTitleText, layoutTitleTextParams);
			rowLayout.addView(layoutArrowImage, layoutArrowImageParams);
		}
		return rowLayout;
	}
}
