/*
 * Builds, entirely in code, the Android view trees for a card-scanning screen and a card-details
 * entry form. Every view gets a fixed integer id from a static counter, so other code can look
 * views up by the public constants. Relative-layout rules also refer to these ids, for example the
 * hint placed below the frame and the scroll view placed below the title bar. Each build method
 * first refreshes the shared static display state (density, screen width, unit size, max width)
 * from the activity and then creates views. Both screen builders embed the title bar from
 * buildHeaderView, and a typeface passed to setTypeface reaches only views built after the call.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils.TruncateAt;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.util.CustomField;
import com.ixrerex.netswipe.sdk.util.DisplayUtils;
import com.ixrerex.netswipe.sdk.util.PasswordMask;

import java.util.ArrayList;

/**
 * All members are static, so every build shares one id counter, one typeface and one set of
 * display metrics.
 */
public class CardLayoutBuilder {

	// Counter for view ids; continues past the fixed ids for dynamically created views
	private static int nextId;

	/**
	 * ROOT_ID is fixed at 1 and the static block numbers the other constants from 2 in the order
	 * listed, so OVERLAY_ID is 2, CARD_FRAME_ID is 3 and RESERVED_ID_AD ends at 56; inserting a
	 * constant in the middle of that block shifts every later id.
	 */
	public static final int ROOT_ID = 1;
	public static final int OVERLAY_ID;
	public static final int CARD_FRAME_ID;
	public static final int CARD_PREVIEW_ID;
	public static final int LEFT_ICON_ID;
	public static final int TOP_ICON_ID;
	public static final int CARD_HINT_ID;
	public static final int CARD_ICON_ID;
	public static final int CARD_HINT_TEXT_ID;
	public static final int CARD_FRAME_VIEW_ID;

	public static final int HEADER_ID;
	public static final int CARD_BRAND_BAR_ID;
	public static final int MASTER_CARD_ID;
	public static final int VISA_ID;
	public static final int AMEX_ID;
	public static final int DINERS_ID;
	public static final int DISCOVER_ID;
	public static final int UNIONPAY_ID;
	public static final int JCB_ID;
	public static final int PANEL_ID;
	public static final int CREDIT_ROW_ID;
	public static final int CREDIT_ICON_ID;
	public static final int CREDIT_LABEL_ID;
	public static final int PROGRESS_TEXT_ID;

	public static final int CARD_NUMBER_INPUT_ID;
	public static final int EXPIRY_LABEL_ID;
	public static final int EXPIRY_INPUT_ID;
	public static final int EXPIRY_YEAR_ID;
	public static final int EXPIRY_MONTH_ID;
	public static final int CVV_LABEL_ID;
	public static final int CVV_INPUT_ID;

	public static final int FINISH_BUTTON_ID;
	public static final int DONE_BUTTON_ID;
	public static final int FINISHING_BUTTON_ID;
	public static final int RESCAN_BUTTON_ID;
	public static final int MANUAL_BUTTON_ID;
	public static final int TITLE_BAR_ID;

	public static final int BOTTOM_BAR_ID;
	public static final int BACK_BUTTON_ID;
	public static final int FLASH_CONTAINER_ID;
	public static final int FLASH_ICON_ID;
	public static final int TORCH_ICON_ID;
	public static final int RIGHT_CONTAINER_ID;
	public static final int RIGHT_BUTTON_ID;
	public static final int TITLE_TEXT_ID;
	public static final int FLASH_ON_ITEM_ID;
	public static final int FLASH_OFF_ITEM_ID;
	public static final int KEY_IN_ITEM_ID;
	public static final int CAMERA_ITEM_ID;
	public static final int MORE_BUTTON_ID;
	public static final int CARD_NUMBER_ROW_ID;
	public static final int EXPIRY_ROW_ID;
	public static final int CVV_ROW_ID;
	public static final int ERROR_TEXT_ID;
	public static final int ERROR_MANUAL_BUTTON_ID;
	public static final int RESERVED_ID_AD;

	/**
	 * One thirty-sixth of the screen width in pixels, used as the margin around the frame images;
	 * for example 1080 px gives 30 and 1000 px gives 27 after truncation.
	 */
	private static int unitSize;
	private static int screenWidth;

	/**
	 * Null means views keep the platform default typeface.
	 */
	private static Typeface typeface = null;
	/**
	 * Stays 0 until set, but applyDisplayMetrics replaces it with 450 dp in pixels on every build
	 * call, so a value given to setMaxWidth lasts only until the next build.
	 */
	private static int maxWidth = 0;
	/**
	 * -1 marks the density as not yet known; getDensity returns -1 until setDensity or one of the
	 * build methods has run.
	 */
	private static float density = -1;

	static {
		nextId = 1;
		// The counter starts just after ROOT_ID; each nextId++ below hands out the current value
		// and then advances, so after this block the counter holds 57.
		nextId = ROOT_ID + 1;
		OVERLAY_ID = nextId++;
		CARD_FRAME_ID = nextId++;
		CARD_PREVIEW_ID = nextId++;
		LEFT_ICON_ID = nextId++;
		TOP_ICON_ID = nextId++;
		CARD_HINT_ID = nextId++;
		CARD_ICON_ID = nextId++;
		CARD_HINT_TEXT_ID = nextId++;
		CARD_FRAME_VIEW_ID = nextId++;
		HEADER_ID = nextId++;
		CARD_BRAND_BAR_ID = nextId++;
		MASTER_CARD_ID = nextId++;
		VISA_ID = nextId++;
		AMEX_ID = nextId++;
		DINERS_ID = nextId++;
		DISCOVER_ID = nextId++;
		UNIONPAY_ID = nextId++;
		JCB_ID = nextId++;
		PANEL_ID = nextId++;
		CREDIT_ROW_ID = nextId++;
		CREDIT_ICON_ID = nextId++;
		CREDIT_LABEL_ID = nextId++;
		PROGRESS_TEXT_ID = nextId++;
		CARD_NUMBER_INPUT_ID = nextId++;
		EXPIRY_LABEL_ID = nextId++;
		EXPIRY_INPUT_ID = nextId++;
		EXPIRY_YEAR_ID = nextId++;
		EXPIRY_MONTH_ID = nextId++;
		CVV_LABEL_ID = nextId++;
		CVV_INPUT_ID = nextId++;
		FINISH_BUTTON_ID = nextId++;
		DONE_BUTTON_ID = nextId++;
		FINISHING_BUTTON_ID = nextId++;
		RESCAN_BUTTON_ID = nextId++;
		MANUAL_BUTTON_ID = nextId++;
		TITLE_BAR_ID = nextId++;
		BOTTOM_BAR_ID = nextId++;
		BACK_BUTTON_ID = nextId++;
		FLASH_CONTAINER_ID = nextId++;
		FLASH_ICON_ID = nextId++;
		TORCH_ICON_ID = nextId++;
		RIGHT_CONTAINER_ID = nextId++;
		RIGHT_BUTTON_ID = nextId++;
		TITLE_TEXT_ID = nextId++;
		FLASH_ON_ITEM_ID = nextId++;
		FLASH_OFF_ITEM_ID = nextId++;
		KEY_IN_ITEM_ID = nextId++;
		CAMERA_ITEM_ID = nextId++;
		MORE_BUTTON_ID = nextId++;
		CARD_NUMBER_ROW_ID = nextId++;
		EXPIRY_ROW_ID = nextId++;
		CVV_ROW_ID = nextId++;
		ERROR_TEXT_ID = nextId++;
		ERROR_MANUAL_BUTTON_ID = nextId++;
		RESERVED_ID_AD = nextId++;
	}

	/**
	 * Returns the id that would be handed out next without advancing the counter: 57 after class
	 * loading, plus 3 for every custom field that buildCardDetailsView has laid out since.
	 */
	public static int nextId() {
		return nextId;
	}

	/**
	 * Only views created by later build calls pick this up; views that already exist keep the
	 * typeface they were given.
	 */
	public static void setTypeface(final Typeface typeface) {
		CardLayoutBuilder.typeface = typeface;
	}

	public static Typeface getTypeface() {
		return typeface;
	}

	public static int getMaxWidth() {
		return maxWidth;
	}

	/**
	 * Set maximum content width in pixel
	 */
	public static void setMaxWidth(final int maxWidth) {
		CardLayoutBuilder.maxWidth = maxWidth;
	}

	/**
	 * Sets the display density used for dimension calculations
	 */
	public static void setDensity(final float density) {
		// Any build method overwrites this with the activity's own display density.
		CardLayoutBuilder.density = density;
	}

	public static float getDensity() {
		return density;
	}

	/**
	 * Every build method calls this first so that the later dp-to-pixel conversions and the bitmap
	 * requests all see the current display.
	 */
	private static void applyDisplayMetrics(final Activity context) {
		// Apply display metrics
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		density = dm.density;
		// The density is passed on before any DrawableResources.getBitmap call in the same build.
		DrawableResources.setDensity(density);
		screenWidth = dm.widthPixels;
		// The division is done in float and the result truncated, e.g. 1080 / 36f = 30.0 gives 30.
		unitSize = (int) (screenWidth / 36f);
		// 450 dp converted to pixels by DisplayUtils; this replaces any earlier value from
		// setMaxWidth.
		maxWidth = (int) DisplayUtils.dpToPx(context, 450);
	}

	/**
	 * Gives child a fixed size, centres it and wraps it in a full-screen, half-transparent black
	 * layout. child must already have RelativeLayout.LayoutParams, because they are cast and
	 * changed in place; the cast fails on other types and null params fail on the first field
	 * write. child must also have no parent yet, because addView rejects a view that already has
	 * one.
	 */
	public static RelativeLayout wrapInCenteredOverlay(final RelativeLayout child, int width, int height) {
		LayoutParams params = (LayoutParams) child.getLayoutParams();
		params.width = width;
		params.height = height;
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		child.setLayoutParams(params);

		RelativeLayout wrapper = new RelativeLayout(child.getContext());
		wrapper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		wrapper.addView(child);
		wrapper.setBackgroundColor(Color.parseColor("#80000000"));
		return wrapper;
	}

	/**
	 * Builds the scanning screen. Later children of a RelativeLayout are drawn on top of earlier
	 * ones, so the order is preview overlay, dim frame, frame corners, preview image, hint, brand
	 * bar, header and finally the error panel. supportedTypes must not be null because it is
	 * iterated; an empty list leaves the brand bar without logos.
	 */
	public static RelativeLayout buildCardEntryView(final Activity context, final ArrayList<CreditCardType> supportedTypes, final boolean additionalFieldsVisible) {
		applyDisplayMetrics(context);

		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		root.setBackgroundColor(Color.BLACK);
		root.setId(ROOT_ID);

		// Overlay
		OverlayImageView previewImageOverlay = new OverlayImageView(context);
		// Fills the root so the overlay covers the whole screen behind the other views.
		LayoutParams overlayParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		overlayParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		previewImageOverlay.setLayoutParams(overlayParams);
		previewImageOverlay.setId(CARD_FRAME_VIEW_ID);
		root.addView(previewImageOverlay);

		// Transparent frame
		DimOverlayView frame = new DimOverlayView(context);
		frame.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		frame.setId(OVERLAY_ID);
		root.addView(frame);

		// Containers for rotatable preview image parts
		CornerOverlayLayout bottomRow = new CornerOverlayLayout(context);
		// No layout params are set here, so addView supplies the RelativeLayout defaults (wrap
		// content). The hint below uses BELOW CARD_FRAME_ID, which depends on this id.
		bottomRow.setId(CARD_FRAME_ID);
		root.addView(bottomRow);

		// Card preview image
		ImageView leftIcon = new ImageView(context);
		LayoutParams leftIconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		leftIconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		leftIconParams.setMargins(unitSize, unitSize, unitSize, unitSize);
		leftIcon.setLayoutParams(leftIconParams);
		leftIcon.setAdjustViewBounds(true);
		leftIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// INVISIBLE rather than GONE, so the view still takes its space in the layout while
		// hidden.
		leftIcon.setVisibility(View.INVISIBLE);
		leftIcon.setId(CARD_PREVIEW_ID);
		root.addView(leftIcon);

		// Left icon
		ImageView leftRotatedIcon = new ImageView(context);
		LayoutParams leftRotatedIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		leftRotatedIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftRotatedIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		leftRotatedIconParams.setMargins(unitSize, unitSize, unitSize, unitSize);
		leftRotatedIcon.setLayoutParams(leftRotatedIconParams);
		leftRotatedIcon.setAdjustViewBounds(true);
		leftRotatedIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		leftRotatedIcon.setVisibility(View.INVISIBLE);
		// The left edge uses the frame-border bitmap as it is; the top edge below uses the same
		// bitmap rotated by 90 degrees.
		leftRotatedIcon.setImageBitmap(DrawableResources.getBitmap(DrawableResources.FRAME_BORDER));
		leftRotatedIcon.setId(LEFT_ICON_ID);
		bottomRow.addView(leftRotatedIcon);

		// Top icon
		ImageView topRotatedIcon = new ImageView(context);
		LayoutParams topIconParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		topIconParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		topIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		topIconParams.setMargins(unitSize, unitSize, unitSize, unitSize);
		topRotatedIcon.setLayoutParams(topIconParams);
		topRotatedIcon.setAdjustViewBounds(true);
		topRotatedIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		topRotatedIcon.setVisibility(View.INVISIBLE);
		topRotatedIcon.setImageBitmap(DrawableResources.getRotatedBitmap(DrawableResources.getBitmap(DrawableResources.FRAME_BORDER), 90.0f, 90 + DrawableResources.FRAME_BORDER));
		topRotatedIcon.setId(TOP_ICON_ID);
		bottomRow.addView(topRotatedIcon);

		// Hint
		RotatableLinearLayout hintLayout = new RotatableLinearLayout(context);
		LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		hintParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Positions the hint just under the frame-corner container.
		hintParams.addRule(RelativeLayout.BELOW, CARD_FRAME_ID);
		hintLayout.setLayoutParams(hintParams);
		hintLayout.setId(CARD_HINT_ID);
		hintLayout.setOrientation(LinearLayout.VERTICAL);
		hintLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		root.addView(hintLayout);

		RotatableImageView hintIcon = new RotatableImageView(context);
		hintIcon.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		hintIcon.setImageBitmap(DrawableResources.getBitmap(DrawableResources.ALIGN_HINT_ICON));
		hintIcon.setId(CARD_ICON_ID);
		hintLayout.addView(hintIcon);

		RotatableTextView hintText = new RotatableTextView(context);
		hintText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		hintText.setText(NetswipeStrings.getString(context, "align_card_to_frame"));
		hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		hintText.setTextColor(Color.WHITE);
		if (CardLayoutBuilder.typeface != null) {
			hintText.setTypeface(typeface);
		}
		hintText.setId(CARD_HINT_TEXT_ID);
		hintLayout.addView(hintText);

		LinearLayout cardTypes = new LinearLayout(context);
		LayoutParams cardTypesParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Pins the logo bar to the bottom edge of the root.
		cardTypesParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cardTypes.setGravity(Gravity.CENTER);
		cardTypes.setLayoutParams(cardTypesParams);
		cardTypes.setBackgroundColor(Color.BLACK);
		// The pattern (int) (dp * density + 0.5f) rounds to the nearest pixel, e.g. 8 dp at
		// density 2.0 gives 16.5, which becomes 16, and at 1.5 gives 12.5, which becomes 12.
		cardTypes.setPadding(0, (int) (8 * density + 0.5f), 0, (int) (8 * density + 0.5f));
		cardTypes.setId(CARD_BRAND_BAR_ID);

		root.addView(cardTypes);

		// Stays false until the first logo is added, so spacers go only between logos: three
		// supported types give logo, spacer, logo, spacer, logo. Types that reach the default
		// branch add neither a logo nor a spacer. A type listed twice adds two logos with the same
		// id.
		boolean added = false;
		for (CreditCardType creditCardType : supportedTypes) {
			ImageView cardImage = null;
			switch (creditCardType) {
			case VISA:
				cardImage = new ImageView(context);
				cardImage.setImageBitmap(DrawableResources.getBitmap(DrawableResources.VISA_LOGO));
				cardImage.setId(VISA_ID);
				break;
			case MASTER_CARD:
				cardImage = new ImageView(context);
				cardImage.setImageBitmap(DrawableResources.getBitmap(DrawableResources.MASTER_CARD_LOGO));
				cardImage.setId(MASTER_CARD_ID);
				break;
			case DINERS_CLUB:
				cardImage = new ImageView(context);
				cardImage.setImageBitmap(DrawableResources.getBitmap(DrawableResources.DINERS_CLUB_LOGO));
				cardImage.setId(DINERS_ID);
				break;
			case DISCOVER:
				cardImage = new ImageView(context);
				cardImage.setImageBitmap(DrawableResources.getBitmap(DrawableResources.DISCOVER_LOGO));
				cardImage.setId(DISCOVER_ID);
				break;
			case AMERICAN_EXPRESS:
				cardImage = new ImageView(context);
				cardImage.setImageBitmap(DrawableResources.getBitmap(DrawableResources.AMERICAN_EXPRESS_LOGO));
				cardImage.setId(AMEX_ID);
				break;
			case CHINA_UNIONPAY:
				cardImage = new ImageView(context);
				cardImage.setImageBitmap(DrawableResources.getBitmap(DrawableResources.CHINA_UNIONPAY_LOGO));
				cardImage.setId(UNIONPAY_ID);
				break;
			case JCB:
				cardImage = new ImageView(context);
				cardImage.setImageBitmap(DrawableResources.getBitmap(DrawableResources.JCB_LOGO));
				cardImage.setId(JCB_ID);
				break;
			default:
				break;
			}
			if (cardImage != null) {
				// Height is fixed at 36 dp; with adjustViewBounds and a wrap-content width, each
				// logo's width follows its bitmap's aspect ratio.
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (36 * density + 0.5f));
				cardImage.setLayoutParams(params);
				cardImage.setEnabled(false);
				cardImage.setScaleType(ScaleType.FIT_CENTER);
				cardImage.setAdjustViewBounds(true);
				if (added) {
					View spacing = new View(context);
					// A 12 dp wide, 1 px high blank view that acts as the gap between neighbouring
					// logos.
					spacing.setLayoutParams(new LayoutParams((int) (12 * density + 0.5f), 1));
					cardTypes.addView(spacing);
				}
				added = true;
				cardTypes.addView(cardImage);
			}

		}

		// Header
		RelativeLayout header = buildHeaderView(context);
		// Added after the scanning overlays, so the header is drawn above them.
		root.addView(header);

		// The error panel is added last and so is drawn above everything else; it receives the
		// current typeface at construction.
		ErrorView errorView = new ErrorView(context, additionalFieldsVisible, typeface);
		errorView.setId(PANEL_ID);
		root.addView(errorView);

		return root;
	}

	/**
	 * Builds the details form. It is a white root with the header at the top and, below it, a
	 * scroll view holding one vertical list: the card-number row, expiry, CVV, any custom fields,
	 * then the button row. customFields must not be null because it is iterated.
	 */
	public static RelativeLayout buildCardDetailsView(final Activity context, boolean progressVisible, final ArrayList<CustomField> customFields) {
		applyDisplayMetrics(context);

		// Root
		RelativeLayout root = new RelativeLayout(context);
		root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		root.setId(ROOT_ID);

		// Add title bar
		RelativeLayout header = buildHeaderView(context);
		root.addView(header);

		// Background
		root.setBackgroundColor(Color.WHITE);

		ScrollView sv = new ScrollView(context);
		RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Relies on buildHeaderView having given the title bar TITLE_BAR_ID.
		svParams.addRule(RelativeLayout.BELOW, TITLE_BAR_ID);
		// 12 dp side and top margins, e.g. 24.5, which becomes 24 px at density 2.0.
		final int padding = (int) (12 * density + 0.5f);
		svParams.rightMargin = padding;
		svParams.leftMargin = padding;
		svParams.topMargin = padding;

		sv.setLayoutParams(svParams);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		LinearLayout creditRow = new LinearLayout(context);
		creditRow.setGravity(Gravity.CENTER_VERTICAL);
		creditRow.setOrientation(LinearLayout.HORIZONTAL);
		creditRow.setId(CREDIT_ROW_ID);

		ImageView creditIcon = new ImageView(context);
		creditIcon.setId(CREDIT_ICON_ID);
		creditIcon.setPadding((int) (12 * density + 0.5f), 0, 0, 0);
		creditIcon.setImageBitmap(DrawableResources.getBitmap(DrawableResources.CREDIT_CARD_ICON));
		creditRow.addView(creditIcon);

		final TextView creditLabel = new TextView(context);
		creditLabel.setId(CREDIT_LABEL_ID);
		creditLabel.setText(NetswipeStrings.getString(context, "credit_card_label"));
		creditLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// A null typeface with BOLD makes setTypeface use a bold default font; the same pattern
		// repeats for every label below.
		if (typeface == null) {
			creditLabel.setTypeface(null, Typeface.BOLD);
		} else {
			creditLabel.setTypeface(typeface, Typeface.BOLD);
		}

		final EditText cardNumber = new EditText(context);
		cardNumber.setId(CARD_NUMBER_INPUT_ID);
		// The hint shows the layout of a 16-digit number in four groups of four.
		cardNumber.setHint("1234 1234 1234 1234");
		cardNumber.setGravity(Gravity.LEFT);
		cardNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		cardNumber.setInputType(InputType.TYPE_NULL);
		// Only digits and spaces are accepted, the spaces being the group separators.
		cardNumber.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
		// Disabled, so the user cannot edit the number in this form.
		cardNumber.setEnabled(false);
		cardNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// The displayed number passes through PasswordMask's transformation; the stored text is
		// unchanged.
		cardNumber.setTransformationMethod(PasswordMask.getInstance());
		if (typeface != null) {
			cardNumber.setTypeface(typeface);
		}
		disableSelectionActionMode(cardNumber);
		// LabeledField combines the input with its label, and that row is what gets the
		// CARD_NUMBER_ROW_ID id.
		LabeledField cardNumberField = new LabeledField(context, cardNumber, creditLabel, density);
		cardNumberField.setId(CARD_NUMBER_ROW_ID);
		creditRow.addView(cardNumberField);

		TextView progressText = new TextView(context);
		progressText.setId(PROGRESS_TEXT_ID);
		// progressVisible only chooses which of two texts is used; the view starts GONE in both
		// cases.
		if (progressVisible) {
			progressText.setText(NetswipeStrings.getString(context, "credit_card_progress_text"));
		} else {
			progressText.setText(NetswipeStrings.getString(context, "credit_card_progress_text_no_input"));
		}
		progressText.setPadding((int) (8 * density + 0.5f), 0, 0, 0);
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		if (typeface == null) {
			progressText.setTypeface(null, Typeface.BOLD);
		} else {
			progressText.setTypeface(typeface, Typeface.BOLD);
		}
		progressText.setVisibility(View.GONE);
		creditRow.addView(progressText);

		ll.addView(creditRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final TextView expiryLabel = new TextView(context);
		expiryLabel.setText(NetswipeStrings.getString(context, "enter_card_details_expires"));
		expiryLabel.setId(EXPIRY_LABEL_ID);
		expiryLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		if (typeface == null) {
			expiryLabel.setTypeface(null, Typeface.BOLD);
		} else {
			expiryLabel.setTypeface(typeface, Typeface.BOLD);
		}
		final EditText expires = new EditText(context);
		expires.setId(EXPIRY_INPUT_ID);
		expires.setHint(NetswipeStrings.getString(context, "enter_card_details_expires_hint"));
		expires.setGravity(Gravity.LEFT);
		expires.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		expires.setInputType(InputType.TYPE_NULL);
		expires.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
		// Limits the expiry text to at most 7 characters.
		expires.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
		// Not focusable, so the field does not take focus or keyboard input from the user.
		expires.setFocusable(false);
		if (typeface != null) {
			expires.setTypeface(typeface);
		}
		disableSelectionActionMode(expires);
		ExpiryDateField expiryField = new ExpiryDateField(context, expires, expiryLabel, density);
		expiryField.setPadding(0, (int) (8 * density + 0.5f), 0, 0);
		expiryField.setId(EXPIRY_ROW_ID);
		ll.addView(expiryField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final TextView cvvLabel = new TextView(context);
		cvvLabel.setText(NetswipeStrings.getString(context, "enter_card_details_cvv"));
		cvvLabel.setId(CVV_LABEL_ID);
		cvvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		if (typeface == null) {
			cvvLabel.setTypeface(null, Typeface.BOLD);
		} else {
			cvvLabel.setTypeface(typeface, Typeface.BOLD);
		}
		final EditText cvv = new EditText(context);
		cvv.setId(CVV_INPUT_ID);
		cvv.setGravity(Gravity.LEFT);
		cvv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		cvv.setInputType(InputType.TYPE_NULL);
		cvv.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

		// The standard password transformation shows the CVV as dots.
		cvv.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The CVV is limited to at most 4 characters.
		cvv.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		if (typeface != null) {
			cvv.setTypeface(typeface);
		}
		disableSelectionActionMode(cvv);
		LabeledField cvvField = new LabeledField(context, cvv, cvvLabel, density);
		cvvField.setPadding(0, (int) (8 * density + 0.5f), 0, 0);
		cvvField.setId(CVV_ROW_ID);
		ll.addView(cvvField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Each custom field takes three ids from the shared counter (label, input, row). In the
		// first build after class loading, two fields get ids 57 to 62 and leave the counter at
		// 63, so a later build gives its custom views new ids.
		for (CustomField customField : customFields) {
			TextView label = new TextView(context);
			label.setText(customField.getLabel());
			label.setId(nextId++);
			label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			if (typeface == null) {
				label.setTypeface(null, Typeface.BOLD);
			} else {
				label.setTypeface(typeface, Typeface.BOLD);
			}

			final EditText input = new EditText(context);
			input.setId(nextId++);
			input.setHint(customField.getHint());
			input.setGravity(Gravity.LEFT);
			input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// -1 means no input type was given, so the EditText keeps its default.
			if (customField.getInputType() != -1) {
				input.setInputType(customField.getInputType());
			}
			if (typeface != null) {
				input.setTypeface(typeface);
			}
			LabeledField inputField = new LabeledField(context, input, label, density);
			inputField.setPadding(0, (int) (8 * density + 0.5f), 0, 0);
			inputField.setId(nextId++);
			ll.addView(inputField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		LinearLayout buttonRow = new LinearLayout(context);
		buttonRow.setPadding(0, (int) (24 * density + 0.5f), 0, 0);
		buttonRow.setOrientation(LinearLayout.HORIZONTAL);

		// One params object with weight 1 is shared by all five buttons. GONE buttons take no
		// space, so the visible buttons split the row width equally; at first only the disabled
		// finish button is visible and it fills the whole row.
		LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lpView.weight = 1;

		final Button finish = new Button(context);
		finish.setText(NetswipeStrings.getString(context, "enter_card_details_finish"));
		finish.setId(FINISH_BUTTON_ID);
		// Starts disabled; the button is not enabled anywhere in this method.
		finish.setEnabled(false);
		finish.setLayoutParams(lpView);
		if (typeface != null) {
			finish.setTypeface(typeface);
		}

		final PieButton progress = new PieButton(context);
		progress.setText(NetswipeStrings.getString(context, "enter_card_details_finishing"));
		progress.setId(FINISHING_BUTTON_ID);
		progress.setEnabled(false);
		// The finishing, done, rescan and manual-entry buttons all start GONE; showing them is
		// left to the code that uses these ids.
		progress.setVisibility(View.GONE);
		progress.setLayoutParams(lpView);
		if (typeface != null) {
			progress.setTypeface(typeface);
		}

		final Button done = new Button(context);
		done.setText(NetswipeStrings.getString(context, "done_button"));
		done.setId(DONE_BUTTON_ID);
		done.setVisibility(View.GONE);
		done.setLayoutParams(lpView);
		if (typeface != null) {
			done.setTypeface(typeface);
		}

		final Button rescan = new Button(context);
		rescan.setText(NetswipeStrings.getString(context, "enter_card_details_rescan"));
		rescan.setId(RESCAN_BUTTON_ID);
		rescan.setVisibility(View.GONE);
		rescan.setLayoutParams(lpView);
		if (typeface != null) {
			rescan.setTypeface(typeface);
		}

		final Button manualEntry = new Button(context);
		manualEntry.setText(NetswipeStrings.getString(context, "enter_card_details_manual_entry"));
		manualEntry.setId(MANUAL_BUTTON_ID);
		manualEntry.setVisibility(View.GONE);
		manualEntry.setLayoutParams(lpView);
		if (typeface != null) {
			manualEntry.setTypeface(typeface);
		}

		// add to layout
		buttonRow.addView(finish);
		buttonRow.addView(progress);
		buttonRow.addView(done);
		buttonRow.addView(rescan);
		buttonRow.addView(manualEntry);

		ll.addView(buttonRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		sv.addView(ll);
		root.addView(sv);
		return root;
	}

	/**
	 * Builds the title bar. The back button sits at the top left, the right container at the top
	 * right level with the back button, the flash container just left of the right container, and
	 * the title fills the space between the back button and the flash container. The method
	 * refreshes display metrics itself so it can also be called on its own.
	 */
	public static RelativeLayout buildHeaderView(final Activity context) {
		applyDisplayMetrics(context);

		// Every header button is 44 dp square, e.g. 132.5, which becomes 132 px at density 3.0;
		// the padding is 5 dp, which becomes 15 px.
		final int buttonRes = (int) (44 * density + 0.5f);
		final int padding = (int) (5 * density + 0.5f);

		RelativeLayout.LayoutParams header = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		header.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		RelativeLayout titleBar = new RelativeLayout(context);
		titleBar.setLayoutParams(header);
		titleBar.setPadding(0, 0, 0, 0);
		titleBar.setId(TITLE_BAR_ID);

		// back button
		RotatableImageView backButton;
		RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(buttonRes, buttonRes);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButton = new RotatableImageView(context);
		backButton.setLayoutParams(backButtonParams);
		backButton.setPadding(padding, padding, padding, padding);
		backButton.setId(BACK_BUTTON_ID);
		titleBar.addView(backButton);

		// container for the right button
		RelativeLayout rightContainer;
		RelativeLayout.LayoutParams rightBQContainerParams = new RelativeLayout.LayoutParams(buttonRes, buttonRes);
		// ALIGN_TOP refers to a sibling, so the back button must be in titleBar before layout
		// runs.
		rightBQContainerParams.addRule(RelativeLayout.ALIGN_TOP, BACK_BUTTON_ID);
		rightBQContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightContainer = new RelativeLayout(context);
		rightContainer.setLayoutParams(rightBQContainerParams);
		rightContainer.setId(RIGHT_CONTAINER_ID);
		titleBar.addView(rightContainer);

		// right button
		RotatableImageView rightButton = new RotatableImageView(context);
		rightButton.setLayoutParams(new RelativeLayout.LayoutParams(buttonRes, buttonRes));
		rightButton.setId(RIGHT_BUTTON_ID);
		rightContainer.addView(rightButton);

		// container for flash button and torch button
		RelativeLayout flashContainer;
		RelativeLayout.LayoutParams flashContainerParams = new RelativeLayout.LayoutParams(buttonRes, buttonRes);
		flashContainerParams.addRule(RelativeLayout.ALIGN_TOP, RIGHT_CONTAINER_ID);
		// LEFT_OF RIGHT_CONTAINER_ID puts the flash container directly beside the right button's
		// container.
		flashContainerParams.addRule(RelativeLayout.LEFT_OF, RIGHT_CONTAINER_ID);
		flashContainer = new RelativeLayout(context);
		flashContainer.setLayoutParams(flashContainerParams);
		flashContainer.setId(FLASH_CONTAINER_ID);
		titleBar.addView(flashContainer);

		// flash
		RotatableImageView flashLight = new RotatableImageView(context);
		flashLight.setLayoutParams(new RelativeLayout.LayoutParams(buttonRes, buttonRes));
		flashLight.setId(FLASH_ICON_ID);
		flashContainer.addView(flashLight);

		// torch
		RotatableImageView torchLight = new RotatableImageView(context);
		// Flash and torch icons share the same 44 dp cell at the same position; the torch was
		// added later, so it is drawn on top.
		torchLight.setLayoutParams(new RelativeLayout.LayoutParams(buttonRes, buttonRes));
		torchLight.setId(TORCH_ICON_ID);
		flashContainer.addView(torchLight);

		// title
		TextView title;

		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Stretching between the back button and the flash container, the title is limited to the
		// width left over.
		params.addRule(RelativeLayout.LEFT_OF, FLASH_CONTAINER_ID);
		params.addRule(RelativeLayout.RIGHT_OF, BACK_BUTTON_ID);
		// Bottom-aligning to the back button, together with vertical centring, keeps the title
		// text level with the 44 dp buttons.
		params.addRule(RelativeLayout.ALIGN_BOTTOM, BACK_BUTTON_ID);
		title = new TextView(context);
		title.setLayoutParams(params);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(padding, 0, padding, 0);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setId(TITLE_TEXT_ID);
		title.setMaxLines(1);
		// Long titles stay on one line and end in an ellipsis.
		title.setEllipsize(TruncateAt.END);
		if (typeface != null) {
			title.setTypeface(typeface);
		}
		titleBar.addView(title);
		return titleBar;
	}

	/**
	 * Below API 11 it returns without change; from API 11 on it installs a callback that refuses
	 * to start the text-selection action mode, so no cut/copy/paste bar appears for this field.
	 */
	public static void disableSelectionActionMode(final EditText editText) {
		// EmptyActionModeCallback targets API 11, and this guard keeps it from being used on older
		// versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}
		editText.setCustomSelectionActionModeCallback(new EmptyActionModeCallback());
	}

}
