/*
 * Shows the confirm screen for the fund source chosen earlier in checkout: an image and masked
 * label for that source, an optional CVV field for stored cards, and a pay or authorize button.
 * createContentView builds the views, and refresh then fills them from CheckoutSession values, so
 * refresh needs those views to exist. A tap on the pay button checks the CVV and then either
 * starts a server task or closes the dialog at once for an approved source that needs a PIN. For a
 * forced rebuild, saveState keeps the CVV text and error message in a static map and closes open
 * dialogs, and refresh restores them.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CardValidator;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.CvvKeyListener;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.EWalletTask;
import com.elnerio.android.lib.cardsupport.FundSourceTask;
import com.elnerio.android.lib.cardsupport.KlarnaUtils;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.SubscriptionTask;
import com.elnerio.android.lib.model.CardType;
import com.elnerio.android.lib.model.CarrierBillingFundSource;
import com.elnerio.android.lib.model.CreditCardFundSource;
import com.elnerio.android.lib.model.DwollaFundSource;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.elnerio.android.lib.model.KlarnaFundSource;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.model.QiwiPaymentMethod;
import com.elnerio.android.lib.view.drawable.ActionButton;
import com.elnerio.android.lib.view.drawable.DividerView;
import com.elnerio.android.lib.view.drawable.InfoButtonDrawable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FundSourcePaymentView extends CheckoutDialog implements View.OnClickListener {
    /**
     * Keys into savedState for the last error message and the typed CVV text.
     */
    private static String ERROR_MESSAGE_KEY =  "errorMessage";
	private static String CARD_CVV_KEY = "cardCVV";
	
    InputMethodManager inputMethodManager;
    private RelativeLayout.LayoutParams buttonParams;
    /**
     * Left at 0.0 in IS_AUTHORIZE mode, because refresh reads PAY_AMOUNT only outside that mode.
     */
    private double amount;
    String currencyCode;
    /**
     * Copy of the session's TRX_GUID. It stays null in IS_AUTHORIZE mode unless onBackPressed sets
     * it.
     */
    private String trxGuid;
    private RelativeLayout cvvRow;
    private EditText cvvInput;
	private InfoDialog helpDialog;
	private ImageButton helpButton;
	private InfoDialog errorDialog;
	private String errorText;
	private ImageView fundSourceImage;
	private TextView fundSourceLabel;
	private TextView headerText;
	FundSource fundSource;
	ActionButton payButton;
	/**
	 * Static so that a rebuilt view can see it. dismissErrorDialog sets it before dismissing, and
	 * the next forced refresh drops the old dialog reference and clears the flag.
	 */
	private static boolean errorDismissing;
	/**
	 * Static map that saveState replaces and a forced refresh empties; it outlives the view
	 * instance that filled it.
	 */
	private static Map savedState;
	
	static final String TAG = FundSourcePaymentView.class.getSimpleName();
	/**
	 * Also read by SoftInputDismissListener, which skips the keyboard toggle when
	 * dismissHelpDialog closed the help dialog.
	 */
	static boolean helpDismissing;
	
	/**
	 * The dialog is bound to the activity that CheckoutFlow currently holds.
	 */
	public FundSourcePaymentView() {
		super(CheckoutFlow.getInstance().getActivity());
	}
	
	/**
	 * Must run after createContentView, because it writes into payButton, headerText,
	 * fundSourceImage and fundSourceLabel, which that method creates.
	 */
	public final void refresh() {
		// A rebuild (forced) keeps the transaction id of the screen it replaces.
		if (!forced) {
			CheckoutSession.getInstance().put("TRX_GUID", UUID.randomUUID().toString());
		}
		inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		currencyCode = CheckoutSession.getInstance().getString("CURRENCY_CODE");
	
		if(!CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE")) {
			amount = CheckoutSession.getInstance().getDouble("PAY_AMOUNT");
			
			// If MoneyFormat.isEmpty reports the stored id as empty, a fresh UUID is stored first,
			// so trxGuid gets a generated id outside authorize mode.
			if(MoneyFormat.isEmpty(CheckoutSession.getInstance().getString("TRX_GUID"))) {
				CheckoutSession.getInstance().put("TRX_GUID", UUID.randomUUID().toString());
			}
			
			trxGuid = CheckoutSession.getInstance().getString("TRX_GUID");
		}
		
		Object obj = CheckoutSession.getInstance().getValue ("SELECTED_FUND_SOURCE");
		
		// A missing or wrong-typed SELECTED_FUND_SOURCE leaves fundSource as createContentView set
		// it, and the image and label are not touched.
		if (obj != null && obj instanceof FundSource) {
			fundSource = (FundSource) obj;
			
			// An approved source that needs a PIN gets the Next text, because onClick may close
			// the dialog instead of paying. DONATE_TEXT is checked only when that case does not
			// apply.
			if (fundSource.getStatus() == FundSourceStatus.APPROVED &&  CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
				payButton.setText(ResourceLoader.getString(R.string.next_button));
			} else if(CheckoutSession.getInstance().getBoolean("DONATE_TEXT")) {
				payButton.setText(ResourceLoader.getString(R.string.donate));
				headerText.setText(ResourceLoader.getString(R.string.donate_with));
			}
			
			// Each fund source type picks its own image and label. A type not listed keeps an
			// empty image and label.
			if (fundSource instanceof PayPalPaymentMethod) {
				fundSourceImage.setImageBitmap(ResourceLoader.getBitmap(fundSource.getLargeIconRes()));
				fundSourceLabel.setText(fundSource.getName());
			} else if (fundSource instanceof QiwiPaymentMethod) {
				fundSourceImage.setImageBitmap(ResourceLoader.getBitmap(fundSource.getLargeIconRes()));
				fundSourceLabel.setText(((QiwiPaymentMethod)fundSource).getCellphoneNumber());
			} else if (fundSource instanceof CreditCardFundSource) {
				fundSourceImage.setImageBitmap(ResourceLoader.getBitmap(fundSource.getLargeIconRes()));
				String last4 = ((CreditCardFundSource) fundSource).getLastFourDigits();
				// Example: last four digits 4242 give the label "**** 4242 ".
				fundSourceLabel.setText("**** " + last4 + " ");
			} else if (fundSource instanceof KlarnaFundSource) {
				KlarnaUtils.showKlarnaBadge(getContext(), fundSourceImage);
				fundSourceLabel.setText(fundSource.getName());
			} else if (fundSource instanceof CarrierBillingFundSource) {
				CarrierBillingFundSource source = (CarrierBillingFundSource) fundSource;
				fundSourceImage.setImageBitmap(source.getIcon());
				fundSourceLabel.setText(ResourceLoader.getString(R.string.carrier_billing_pay_prefix) + CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME") + ResourceLoader.getString(R.string.carrier_billing_pay_suffix));
			} else if (fundSource instanceof DwollaFundSource) {
				DwollaFundSource source = (DwollaFundSource) fundSource;
				fundSourceImage.setImageBitmap(ResourceLoader.getBitmap (source.getLargeIconRes()));
				fundSourceLabel.setText("Dwolla");
			} else if (fundSource instanceof ElvFundSource) {
                String accountNumber = ((ElvFundSource) fundSource).getAccountNumber();

                // Only the last four characters are shown: an account number of length 10 ending
                // in 7890 becomes "**** 7890". Numbers of four or fewer characters are shown in
                // full.
                if (accountNumber.length() > 4) {
                    fundSourceLabel.setText("**** "
                            + accountNumber.substring(accountNumber.length() - 4,
                            accountNumber.length()));
                } else {
                    fundSourceLabel.setText(accountNumber);
                }

                fundSourceImage.setImageBitmap(ResourceLoader.getBitmap(((ElvFundSource) fundSource).getLargeIconRes()));
            }
		}
		
		// The listener routes each tap by view id in onClick, so the pay button's id 11 must stay
		// in step with that switch.
		payButton.setOnClickListener(this);

        // forced comes from CheckoutDialog; on a rebuild, the values stored by saveState are
        // copied back here.
        if(forced) {
            if(this.cvvInput != null) {
                // cvvInput is null when the source is not a stored card, so no CVV is restored in
                // that case.
                this.cvvInput.setText((String) savedState.get(CARD_CVV_KEY));
            }

            this.errorText = (String) savedState.get(ERROR_MESSAGE_KEY);

            // A dialog that saveState closed must not be used again, so the reference is dropped
            // and the flag is reset for the next save.
            if(helpDismissing) {
                this.helpDialog = null;
                helpDismissing = false;
            }

            if(errorDismissing) {
                this.errorDialog = null;
                errorDismissing = false;
            }

            // Emptied after use; saveState creates a new map on the next save.
            savedState.clear();
        }
	}

	@Override
	public void onBackPressed() {
        // A fresh transaction id is issued when this screen is left, so the next attempt does not
        // reuse the id of this one.
        CheckoutSession.getInstance().put("TRX_GUID", UUID.randomUUID().toString());
        trxGuid = CheckoutSession.getInstance().getString("TRX_GUID");

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // cancelTimeout comes from CheckoutDialog and runs on every tap, before the view id is
        // checked.
        cancelTimeout();

        switch(view.getId()) {
            case 11: // pay button
                // Only stored cards (fund source id above 0) get the CVV field. This is the same
                // test createContentView uses for showCvv, so cvvInput is not null here.
                if (fundSource instanceof CreditCardFundSource
                        && ((CreditCardFundSource) fundSource).getFundSourceId() > 0) {
                    CreditCardFundSource source = (CreditCardFundSource) fundSource;

                    if (CardValidator.isValidCvv(cvvInput.getText().toString(), source
                            .getCardType()) == false) {
                        int len;

                        // Expected length for the message: 4 for CardType.AmericanExpress and 3
                        // for every other card type. For example, an AmericanExpress card gives
                        // the cvv_wrong_prefix text, then 4, then the cvv_wrong_suffix text.
                        if (source.getCardType() == CardType.AmericanExpress) {
                            len = 4;
                        } else {
                            len = 3;
                        }

                        errorText = ResourceLoader.getString(R.string.cvv_wrong_prefix) + len
                                + ResourceLoader.getString(R.string.cvv_wrong_suffix);

                        errorDialog = new InfoDialog(getContext(), ResourceLoader.getString(R.string.error),
                                errorText, false, null, true);

                        errorDialog.show();

                        // No task starts while the CVV is invalid. errorText keeps the message so
                        // that saveState can carry it over.
                        return;
                    }

                    // populate cvv
                    source.setExtraData(cvvInput.getText().toString());
                }

                // An id of 0 marks a source without a server id. It is used only below, to decide
                // whether the PIN shortcut applies.
                boolean newFundSource = fundSource.getFundSourceId() == 0;

                // QiwiPaymentMethod and DwollaFundSource sources go to EWalletTask in every mode,
                // before the symmetric key or IS_AUTHORIZE is considered.
                if ((fundSource instanceof QiwiPaymentMethod)
                        || (fundSource instanceof DwollaFundSource)) {
                    new EWalletTask(getContext(), fundSource, trxGuid, amount, currencyCode, null,
                            this).execute();
                } else {

                    // Whether a symmetric key is stored on the device is passed on: AuthorizeTask
                    // uses it to choose its request, and the other tasks receive it as a boolean.
                    String symmetricKey = DeviceSignature.loadProperty(getContext(),
                            DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
                    if (CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE")) {

                        new AuthorizeTask(FundSourcePaymentView.this, getContext(), symmetricKey)
                                .execute();

                    } else {
                        // An approved source that is already stored and needs a PIN skips the
                        // payment request and closes the dialog with result 7.
                        if (fundSource.getStatus() == FundSourceStatus.APPROVED
                                && CheckoutSession.getInstance()
                                .getBoolean("IS_PIN_REQUIRED") && newFundSource == false) {

                            dismissWithResult(7);

                        } else {

                            // A session subscription switches the request to SubscriptionTask.
                            // Both tasks get the same amount, transaction id and key flag.
                            if (CheckoutSession.getInstance().getSubscription() != null) {
                                new SubscriptionTask(getContext(), fundSource, trxGuid, amount,
                                        currencyCode, !MoneyFormat.isEmpty(symmetricKey),
                                        this).execute();
                            } else {

                                new FundSourceTask(getContext(), fundSource, trxGuid, amount,
                                        currencyCode, !MoneyFormat.isEmpty(symmetricKey),
                                        this, null).execute();
                            }
                        }
                    }
                }

                break;
            case 12: // cvv help
                showCvvHelp();

                break;

            default:
                break;
        }
    }

    /**
     * Builds the whole layout in code: header, divider, a scroll area with title, image, label and
     * optional CVV row, then the pay button above the footer. The fund source is read here as
     * well, because showCvv must be known before refresh runs.
     */
    @Override
    protected final View createContentView() {
		Object obj = CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
		
		if(obj != null && obj instanceof FundSource) {
			fundSource = (FundSource)obj;
		}
		
		boolean isPortrait = CheckoutSession.getInstance().getBoolean("IS_PORTRAIT");
	    boolean isForcePortrait = CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT");
	    boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
	        
		// CVV entry appears only for cards that already have a server id above 0. For new cards
		// and for other types, cvvRow, cvvInput and helpButton stay null.
		boolean showCvv = fundSource instanceof CreditCardFundSource 
				&& fundSource.getFundSourceId() > 0;

        RelativeLayout root = new RelativeLayout(getContext());
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.gravity = Gravity.CENTER_HORIZONTAL;
        root.setLayoutParams(rp);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(0xffeeeeee);

        // header
        HeaderView header = new HeaderView(getContext());
        // Ids 60, 61, 11 and 63 anchor the RelativeLayout rules below. Id 11 also routes pay taps
        // in onClick.
        header.setId(60);

        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // divider
        int spacing = DimenUtils.dpToPx(10);

        DividerView divider = new DividerView(getContext(), true);
        divider.setId(61);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        param.setMargins(spacing, 0, spacing, 0);
        param.addRule(RelativeLayout.BELOW, header.getId());
        root.addView(divider, param);

        // pay button
        payButton = new ActionButton(getContext());
        payButton.setId(11);

        ScrollView contentScrollView = new ScrollView(getContext());
        contentScrollView.setVerticalScrollBarEnabled(true);
        contentScrollView.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);
        RelativeLayout.LayoutParams svParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        svParams.addRule(RelativeLayout.BELOW, divider.getId());
        svParams.addRule(RelativeLayout.ABOVE, payButton.getId());
        svParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(contentScrollView, svParams);

        // info area
        LinearLayout contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams rpAll = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rpAll.gravity = Gravity.CENTER;
        contentLayout.setPadding(0, DimenUtils.dpToPx(5), 0, 0);
        contentScrollView.addView(contentLayout, rpAll);

        // pay with text
        headerText = new TextView(getContext());

        // A tablet in portrait or forced portrait gets 23sp text with extra bottom padding; every
        // other case uses 14sp.
        if (isTablet) {
            if (isPortrait || isForcePortrait) {
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                headerText.setPadding(0, 0, 0, DimenUtils.dpToPx(20));
            } else {
                headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        } else {
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        boolean isAuthorize = CheckoutSession.getInstance().getBoolean(
                "IS_AUTHORIZE");

        if (!isAuthorize) {
            headerText.setText(ResourceLoader.getString(R.string.pay_with));
        } else {
            headerText.setText(ResourceLoader.getString(R.string.payment_type_added));
        }

        headerText.setTypeface(Typeface.DEFAULT);
        headerText.setTextColor(0xff221f1f);
        headerText.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams rpHeader = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(headerText, rpHeader);

        // image
        fundSourceImage = new ImageView(getContext());
        fundSourceImage.setPadding(DimenUtils.dpToPx(1), DimenUtils.dpToPx(1),
                DimenUtils.dpToPx(1), DimenUtils.dpToPx(1));
        LinearLayout.LayoutParams pl = null;

        // Image box size: 350x220 dp on a portrait tablet, 197x123 dp on a landscape tablet, and
        // 180x110 dp on phones.
        if (isTablet) {
            if (isPortrait || isForcePortrait) {
                pl = new LinearLayout.LayoutParams(DimenUtils.dpToPx(350),
                        DimenUtils.dpToPx(220));
                pl.bottomMargin = DimenUtils.dpToPx(20);
            } else {
                pl = new LinearLayout.LayoutParams(DimenUtils.dpToPx(197),
                        DimenUtils.dpToPx(123));
            }
        } else {
            pl = new LinearLayout.LayoutParams(DimenUtils.dpToPx(180),
                    DimenUtils.dpToPx(110));

        }

        pl.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(fundSourceImage, pl);

        // card info
        fundSourceLabel = new TextView(getContext());

        if (isTablet) {
            if (isPortrait || isForcePortrait) {
                fundSourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            } else {
                fundSourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        } else {
            fundSourceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        fundSourceLabel.setTypeface(Typeface.DEFAULT);
        fundSourceLabel.setTextColor(0xff221f1f);
        fundSourceLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        // Phones in landscape get 1dp vertical padding instead of 5dp, to save height.
        if (isPortrait || isForcePortrait || isTablet) {
            fundSourceLabel.setPadding(spacing, DimenUtils.dpToPx(5), spacing,
                    DimenUtils.dpToPx(5));
        } else {
            fundSourceLabel.setPadding(spacing, DimenUtils.dpToPx(1), spacing,
                    DimenUtils.dpToPx(1));
        }

        contentLayout.addView(fundSourceLabel, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        if(showCvv) {
        	cvvRow = new RelativeLayout(getContext());
        	RelativeLayout.LayoutParams rpCvv = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        	rpCvv.bottomMargin = DimenUtils.dpToPx(5);
        	rpCvv.topMargin = DimenUtils.dpToPx(5);
	        contentLayout.addView(cvvRow, rpCvv);

	        // centered cvv input wrapper
	        RelativeLayout cvvTextWrapper = new RelativeLayout(getContext());
	        cvvTextWrapper.setId(13);
	        cvvTextWrapper.setGravity(Gravity.CENTER);
	        RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        relParam.addRule(RelativeLayout.CENTER_IN_PARENT);
	        relParam.rightMargin = DimenUtils.dpToPx(5);
	        cvvRow.addView(cvvTextWrapper, relParam);
	    
	        cvvInput = new EditText(getContext());
	        
	        // CVV field width in dp: 70 on phones, 100 on tablets.
	        int width = 70;
	        
	        if(isTablet) {
	        	width = 100;
	        }
	    
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (DimenUtils.dpToPx(width), ViewGroup.LayoutParams.WRAP_CONTENT);
	        cvvInput.setGravity(Gravity.CENTER);
            cvvInput.setHint(ResourceLoader.getString(R.string.cvv));
            
            InputFilter[] filters = new InputFilter[1];
            // Input is capped at 4 characters, the longer of the two lengths named in the onClick
            // error message.
            filters[0] = new InputFilter.LengthFilter(4);                
            cvvInput.setFilters(filters);
            
            if(isTablet) {
            	cvvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            } else {
            	cvvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
           
            cvvInput.setSingleLine(true);
            cvvInput.setKeyListener (new CvvKeyListener());
            
            cvvTextWrapper.addView(cvvInput, lp);
            
            // cvv help wrapper, right of the input
            RelativeLayout wrapper = new RelativeLayout(getContext());
            wrapper.setId(14);
            wrapper.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            
            relParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relParam.addRule(RelativeLayout.CENTER_VERTICAL);
            // Placed to the right of the wrapper with id 13, so the help button sits beside the
            // centered CVV input.
            relParam.addRule(RelativeLayout.RIGHT_OF, 13);
            
            cvvRow.addView(wrapper, relParam);
            
            // cvv help button
            helpButton = new ImageButton(getContext());
            LinearLayout.LayoutParams rpHb = new LinearLayout.LayoutParams (DimenUtils.dpToPx(30), DimenUtils.dpToPx(30));
            rpHb.gravity = Gravity.CENTER_VERTICAL;
            rpHb.setMargins(DimenUtils.dpToPx(15), DimenUtils.dpToPx(3), DimenUtils.dpToPx(15), DimenUtils.dpToPx(7));
            
            helpButton.setBackgroundDrawable(new InfoButtonDrawable());
            
            helpButton.setClickable(true);
            // Id 12 sends taps from this button to showCvvHelp in onClick.
            helpButton.setId(12); // cvv help
            helpButton.bringToFront();
            helpButton.setOnClickListener(this);        
            
            wrapper.addView(helpButton, rpHb);
        }

        FooterView footer = new FooterView(getContext());
        footer.setId(63);
        
        buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        if (isTablet) {
            if (isPortrait || isForcePortrait) {
                payButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            }

            buttonParams.setMargins(DimenUtils.dpToPx(30), DimenUtils.dpToPx(10),
                    DimenUtils.dpToPx(30), DimenUtils.dpToPx(10));
        } else {
            buttonParams.setMargins(DimenUtils.dpToPx(10), DimenUtils.dpToPx(5),
                    DimenUtils.dpToPx(10), DimenUtils.dpToPx(5));
        }

        // The button text follows IS_AUTHORIZE; refresh may later replace it with the Next or
        // Donate text.
        if (!isAuthorize)
            payButton.setText(ResourceLoader.getString(R.string.pay_now));
        else
            payButton.setText(ResourceLoader.getString(R.string.authorize));

        buttonParams.addRule(RelativeLayout.ABOVE, footer.getId());
        root.addView(payButton, buttonParams);

        RelativeLayout.LayoutParams allParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        allParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(footer, allParams);

        return root;
    }

    /**
     * Stores what a forced refresh restores. A new map replaces the static savedState, and open
     * dialogs are closed through the methods that set the static dismissing flags.
     */
    public final void saveState() {
        savedState = new HashMap();

        if(cvvInput != null) {
            savedState.put(CARD_CVV_KEY, cvvInput.getText().toString());
        }

        // errorText is saved even when null, so refresh restores either the last message or none.
        savedState.put(ERROR_MESSAGE_KEY, errorText);

        if(helpDialog != null && helpDialog.isShowing()) {
            dismissHelpDialog();
        }

        if(errorDialog != null && errorDialog.isShowing()) {
            dismissErrorDialog();
        }
    }

    /**
     * True only when the dialog exists and is showing; false before the first show and after it is
     * dismissed.
     */
    public final boolean isHelpShowing() {
        if(helpDialog != null && helpDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isErrorShowing() {
        if(errorDialog != null && errorDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a new dialog from errorText each time, for example from a message restored by a
     * forced refresh.
     */
    public final void showErrorDialog() {
        errorDialog = new InfoDialog(getContext(), ResourceLoader.getString(R.string.error),
                errorText, false, null, true);

        errorDialog.show();
    }

    /**
     * The help dialog shows the CVV picture at 201x146 dp. Its dismiss listener can bring the soft
     * keyboard back when the user closes it.
     */
    public final void showCvvHelp() {
        ImageView cvvCards = new ImageView(getContext());
        cvvCards.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_cvvcards));
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(DimenUtils.dpToPx(201),
                DimenUtils.dpToPx(146));
        pl.topMargin = DimenUtils.dpToPx(10);
        pl.gravity = Gravity.CENTER_HORIZONTAL;
        cvvCards.setLayoutParams(pl);

        helpDialog = new InfoDialog(getContext(), ResourceLoader.getString(R.string.cvv_help_title),
                ResourceLoader.getString(R.string.cvv_help), true, cvvCards, true);
        helpDialog.setOnDismissListener(new SoftInputDismissListener(this));
        helpDialog.show();
    }

    public final void dismissErrorDialog() {
        // The flag is set before dismiss so that the next forced refresh drops this dialog.
        // errorDialog must already exist, which saveState checks before calling.
        errorDismissing = true;
        errorDialog.dismiss();
    }

    public final void dismissHelpDialog() {
        // Setting helpDismissing first makes SoftInputDismissListener skip the keyboard toggle for
        // this dismissal.
        helpDismissing = true;
        helpDialog.dismiss();
    }
}
