/*
 * Runs one checkout as a stack of numbered payment dialogs inside a single activity. attach
 * installs the root layout, showInitialScreen adds the rounded content panel and picks the first
 * screen, and showScreen builds, shows and pushes each screen id. backStack, currentScreen,
 * currentDialog, the reopen flags and the dialog fields are shared with the dismiss listeners.
 * rebuildScreen records which inner dialog was open, recreates the layout and reopens the top
 * screen, directly or through a listener. finishCheckout sets the activity result from the
 * session's error code, clears the session, dismisses every stacked screen and finishes the
 * activity. attach must run before showInitialScreen, and both must run before showScreen.
 */
package com.elnerio.android.lib.cardsupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.billing.BankAccountView;
import com.elnerio.android.lib.billing.BillingAddressForm;
import com.elnerio.android.lib.billing.CheckoutDialog;
import com.elnerio.android.lib.billing.CreditCardFormView;
import com.elnerio.android.lib.billing.DwollaCheckoutView;
import com.elnerio.android.lib.billing.FundSourcePaymentView;
import com.elnerio.android.lib.billing.InfoDialog;
import com.elnerio.android.lib.billing.KlarnaForm;
import com.elnerio.android.lib.billing.OrderReviewDialog;
import com.elnerio.android.lib.billing.PatternDialog;
import com.elnerio.android.lib.billing.QiwiFormView;
import com.elnerio.android.lib.billing.QiwiWebPaymentView;
import com.elnerio.android.lib.billing.SelectPaymentMethodDialog;
import com.elnerio.android.lib.billing.SelectPaymentTypeDialog;
import com.elnerio.android.lib.billing.ThankYouPage;
import com.elnerio.android.lib.billing.ThankYouPageAlt;
import com.elnerio.android.lib.billing.WebViewDialog;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.elnerio.android.lib.model.PaymentChoice;
import com.elnerio.android.lib.request.DwollaPayment;
import com.elnerio.android.lib.request.PaymentRequest;
import com.elnerio.android.lib.request.RememberUserRequest;

import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public final class CheckoutFlow
{
	/**
	 * Replay flags. rebuildScreen clears all five and then sets at most one, for the first open
	 * inner dialog it finds. Its own switch or the screen's dismiss listener reads them to reopen
	 * that dialog on the rebuilt screen.
	 */
	boolean reopenLoading = false;
	boolean reopenHelp = false;
	boolean reopenError = false;
	boolean reopenPaymentFlag = false;
	boolean reopenFundSourceError = false;
	/**
	 * Holds the last message passed to showError, so the same error can be shown again after a
	 * rebuild.
	 */
	String errorMessage;

	private static CheckoutFlow instance;
	private CheckoutActivity activity;

	/**
	 * Holds Integer screen ids, newest on top, pushed by showScreen and rebuildScreen and popped
	 * to empty by unwindScreens. Every navigation pushes, so an id can appear more than once:
	 * showing 9, then 2, then 9 gives [9, 2, 9].
	 */
	private Stack backStack = new Stack();
	/**
	 * Holds the id of the last screen chosen by showScreen, or -1 before the first screen and
	 * after unwindScreens. rebuildScreen switches on it to decide which screen to reopen.
	 */
	private int currentScreen = -1;

	/**
	 * Panel that hosts the screens. showScreen clears it first, so it must already exist, which
	 * showInitialScreen or rebuildScreen ensures.
	 */
	private LinearLayout contentLayout;

	// Created dialogs
	private ThankYouPage thankYouPage;
	private ThankYouPageAlt thankYouPageAlt;
	private QiwiFormView qiwiForm;
	private KlarnaForm klarnaForm;
	private BillingAddressForm billingAddressForm;
	private QiwiWebPaymentView qiwiWebPaymentView;
	private SelectPaymentTypeDialog selectPaymentTypeDialog;
	private BankAccountView bankAccountView;
	private DwollaCheckoutView dwollaCheckoutView;
	/**
	 * These are package-private so the dismiss listeners can replace these dialogs and use them
	 * while reopening a screen.
	 */
	SelectPaymentMethodDialog selectPaymentMethodDialog;
	OrderReviewDialog orderReviewDialog;
	CreditCardFormView creditCardForm;
	PatternDialog patternDialog;
	FundSourcePaymentView fundSourceDialog;

	/**
	 * Dialog of the top screen, set by showScreen, by the rebuild switch and by the dismiss
	 * listeners. rebuildScreen compares it with dwollaCheckoutView to decide whether to skip the
	 * rebuild.
	 */
	CheckoutDialog currentDialog;

	/**
	 * Last error dialog from showError. unwindScreens and rebuildScreen dismiss it only while it
	 * is showing.
	 */
	private Dialog messageDialog;

	/**
	 * Last dialog from showLoading. rebuildScreen notes whether it is showing and closes it before
	 * rebuilding.
	 */
	private WebViewDialog loadingDialog;

	/**
	 * Replaced by attach and rebuildScreen through createRootLayout, and emptied by
	 * finishCheckout.
	 */
	private RelativeLayout rootLayout;

	public static CheckoutFlow getInstance()
	{
		if(instance == null)
		{
			instance = new CheckoutFlow();
		}
		return instance;
	}

	/**
	 * Stores the activity and installs a fresh, full-size, centered root layout; the content panel
	 * is added to it later. This must run before showInitialScreen.
	 */
	public final void attach(final CheckoutActivity activity)
	{
		this.activity = activity;
		activity.setContentView(createRootLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}

	private CheckoutFlow()
	{
		// Private constructor for singletons.
	}

	/**
	 * Builds a new root layout and stores it on every call, so each caller starts from an empty
	 * root.
	 */
	private View createRootLayout()
	{
		rootLayout = new RelativeLayout(this.activity);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout.setGravity(Gravity.CENTER);
		return rootLayout;
	}

	public final CheckoutActivity getActivity()
	{
		return activity;
	}

	/**
	 * Builds the content panel with a light-grey rounded background and a size set by orientation
	 * and device class, adds it to the root, then opens the first screen. Portrait or forced
	 * portrait uses 300x420 dp on phones and 420x700 dp on tablets; landscape swaps these to
	 * 420x300 and 700x420.
	 */
	public final void showInitialScreen()
	{
		PaintDrawable backgroundDrawable = new PaintDrawable();
		backgroundDrawable.setCornerRadius(DimenUtils.dpToPx(5));
		backgroundDrawable.getPaint().setColor(0xFFEEEEEE);

		contentLayout = new LinearLayout(activity);
		if(CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")
				|| CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
		{
			if(CheckoutSession.getInstance().getBoolean("IS_TABLET"))
			{
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
						DimenUtils.dpToPx(420), DimenUtils.dpToPx(700)));
			}
			else
			{
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(DimenUtils.dpToPx(300), DimenUtils.dpToPx(420)));
			}
		}
		else
		{
			if(CheckoutSession.getInstance().getBoolean("IS_TABLET"))
			{
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
						DimenUtils.dpToPx(700), DimenUtils.dpToPx(420)));
			}
			else
			{
					contentLayout.setLayoutParams(
							new LinearLayout.LayoutParams(
									DimenUtils.dpToPx(420),
									DimenUtils.dpToPx(300)));

			}
		}

		contentLayout.setBackgroundDrawable(backgroundDrawable);
		rootLayout.addView(contentLayout);

		// Start with login if there are fund sources, else the credit card form or the payment type dialog
		boolean loggedIn = !CheckoutSession.getInstance().getFundSources().isEmpty();
		List paymentChoices = CheckoutSession.getInstance().getPosConfiguration().getPaymentChoices();
		// Any saved fund source opens the saved methods list (6). Otherwise a single payment
		// choice with id 2 goes straight to the credit card form (2), and every other case opens
		// the payment types dialog (9). That includes an empty choice list, where get(0) is never
		// reached. Example: choices [2] give screen 2, while [2, 5] give 9.
		showScreen((loggedIn) ? 6 : ((paymentChoices.size() == 1) && (((PaymentChoice)paymentChoices.get(0)).getId() ==  2)) ? 2 : 9, false);
	}

	public final SelectPaymentTypeDialog getSelectPaymentTypeDialog()
	{
		return selectPaymentTypeDialog;
	}

	public final CreditCardFormView getCreditCardForm()
	{
		return creditCardForm;
	}

	public final ThankYouPage getThankYouPage()
	{
		return thankYouPage;
	}

	public final PatternDialog getPatternDialog()
	{
		return patternDialog;
	}

	/**
	 * Stores the request that screen 13 is later built from, both in showScreen and in
	 * rebuildScreen; without this call screen 13 shows no dialog.
	 */
	public final void initQiwiWebPaymentView(PaymentRequest request)
	{
		qiwiWebPaymentView = new QiwiWebPaymentView(request);
	}

	/**
	 * Screen 14 reads the flow and checkout id back from this view whenever it is shown or
	 * rebuilt.
	 */
	public final void initDwollaCheckoutView(DwollaPayment flow, String checkoutId)
	{
		dwollaCheckoutView = new DwollaCheckoutView(flow, checkoutId);
	}

	/**
	 * Each call builds a new web dialog for the help url and replaces the stored one, so
	 * rebuildScreen only tracks the last one. A null listener leaves its dismissal unobserved.
	 */
	public final void showLoading(DialogInterface.OnDismissListener listener)
	{
		loadingDialog = new WebViewDialog(ServerClient.getInstance().getHelpUrl());
		if(listener != null)
		{
			loadingDialog.setOnDismissListener(listener);
		}
		loadingDialog.show();
	}

	ConfirmDialog pendingAction;

	/**
	 * Creates the pending action and shows it.
	 *
	 * @param message
	 *            The message to display
	 * @param fundSource
	 *            The fund source of the action
	 * @param context
	 *            The context to use
	 */
	public final void startPendingAction(String message, FundSource fundSource, Context context)
	{
		// Kept in a field so unwindScreens and rebuildScreen can dismiss it, and the fund-source
		// and order-review listeners can show it again.
		pendingAction = new ConfirmDialog(message, fundSource, context);
		pendingAction.show();
	}

	public final DwollaCheckoutView getDwollaCheckoutView()
	{
		return dwollaCheckoutView;
	}

	/**
	 * Does nothing, not even a push, when the session has FORCE_EXIT set. Otherwise it empties the
	 * panel, records the id, builds a fresh dialog for it, makes that dialog current and shows it,
	 * then pushes the id that was finally used. An unknown id, or 13 or 14 without a stored view,
	 * shows nothing and leaves currentDialog unchanged, but the id still becomes current and is
	 * still pushed.
	 */
	public final void showScreen(int screen, Boolean isForGoogleWallet)
	{
		if(CheckoutSession.getInstance().getBoolean("FORCE_EXIT"))
		{
			return;
		}
		// Delete the old content.
		contentLayout.removeAllViews();

		// Show the screen that we need.
		currentScreen = screen;
		switch(screen)
		{

		// ///////// LOGIN FUNCTIONALITY WITH CURRENT CREDIT CARDS //////////
			case 6 :
				selectPaymentMethodDialog = new SelectPaymentMethodDialog();
				currentDialog = selectPaymentMethodDialog;
				selectPaymentMethodDialog.show();
				break;

				// ///////// END LOGIN FUNCTIONALITY WITH CURRENT CREDIT CARDS //////////
			case 1 :
				// /////// FUNDSOURCE PURCHASE HOLDING DIALOG ////////
				// Default to selected but switch to first active if the selected
				// is inactive.
				List fundSources = CheckoutSession.getInstance().getFundSources();
				FundSource selectedFundSource = (FundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
				// Screen 1 keeps an active selected source. An inactive one is removed from the
				// session and replaced by the first non-inactive source in list order, which is
				// stored back. Example: the selection is inactive and the list is [inactive A,
				// active B], so B is selected and saved.
				if(selectedFundSource != null)
				{
					if(selectedFundSource.getStatus() == FundSourceStatus.INACTIVE)
					{
						selectedFundSource = null;
						CheckoutSession.getInstance().remove("SELECTED_FUND_SOURCE");
						if(!fundSources.isEmpty())
						{
							Iterator sourceIter = fundSources.iterator();
							while(sourceIter.hasNext())
							{
								FundSource current = (FundSource) sourceIter.next();
								if(current.getStatus() != FundSourceStatus.INACTIVE)
								{
									selectedFundSource = current;
									CheckoutSession.getInstance().put("SELECTED_FUND_SOURCE", selectedFundSource);
									break;
								}
							}
						}
					}
				}
				// With no usable source, including when nothing was ever selected, the code falls
				// through into case 2 with Google Wallet off. Changing the id here makes 2 the id
				// that gets pushed.
				if(selectedFundSource == null)
				{
					isForGoogleWallet = false;
					screen = 2;
					currentScreen = screen;
					// Fall through to credit card form
				}
				else
				{
					fundSourceDialog = new FundSourcePaymentView();
					fundSourceDialog.refresh();
					currentDialog = fundSourceDialog;
					fundSourceDialog.show();
					break;
				}
				// /////////// FUNDSOURCE PURCHASE HOLDING DIALOG ////////
			case 2 :
				// /////// PAYMENT METHOD DIALOG CREDIT CARD ////////
				creditCardForm = new CreditCardFormView(isForGoogleWallet);
				creditCardForm.populateForm();
				currentDialog = creditCardForm;
				creditCardForm.show();
				break;

				// /////////// END PAYMENT METHOD DIALOG CREDIT CARD ////////
			case 3 :
				// /////// PATTERN DIALOG ////////
				patternDialog = new PatternDialog();
				patternDialog.restoreState();
				currentDialog = patternDialog;
				patternDialog.show();
				break;

				// /////////// END PATTERN DIALOG ////////
			case 4 :
				// ///////// THANK YOU PAGE //////////
				thankYouPage = new ThankYouPage();
				currentDialog = thankYouPage;
				thankYouPage.show();
				break;

				// ///////// END THANK YOU PAGE //////////
			case 5 :
				// ///////// THANK YOU PAGE, PIN-REQUIRED VARIANT //////////
				thankYouPageAlt = new ThankYouPageAlt();
				currentDialog = thankYouPageAlt;
				thankYouPageAlt.show();
				break;

				// ///////// END THANK YOU PAGE, PIN-REQUIRED VARIANT //////////
			case 7 :
				// /////////// EXPLICIT CHECKOUT ORDER REVIEW ///////////
				orderReviewDialog = new OrderReviewDialog();
				orderReviewDialog.restoreState();
				currentDialog = orderReviewDialog;
				orderReviewDialog.show();
				break;

				// /////////// END EXPLICIT CHECKOUT ORDER REVIEW ///////////
			case 9 :
				// /////////// PAYMENT TYPES DIALOG ///////////
				selectPaymentTypeDialog = new SelectPaymentTypeDialog();
				currentDialog = selectPaymentTypeDialog;
				selectPaymentTypeDialog.show();
				break;

				// ////////// END PAYMENT TYPES DIALOG //////////
			case 10 :
				// ////////// KLARNA SHIPPING DIALOG //////////
				klarnaForm = new KlarnaForm();
				klarnaForm.prefillFields();
				currentDialog = klarnaForm;
				klarnaForm.show();
				break;

				// ////////// KLARNA SHIPPING DIALOG //////////
			case 17 :
				// ////////// BILLING ADDRESS DIALOG //////////
				billingAddressForm = new BillingAddressForm();
				currentDialog = billingAddressForm;
				billingAddressForm.show();
				break;

				// ////////// BILLING ADDRESS DIALOG //////////
			case 12 :
				// ////////// QIWI FORM DIALOG //////////
				qiwiForm = new QiwiFormView();
				currentDialog = qiwiForm;
				qiwiForm.show();
				break;

				// ////////// QIWI FORM DIALOG //////////
			case 13 :
				// ////////// QIWI WEB PAYMENT DIALOG //////////
				if(qiwiWebPaymentView != null)
				{
					// The new view is built from the request of the previous one, so
					// initQiwiWebPaymentView must have run earlier.
					PaymentRequest request = qiwiWebPaymentView.getPaymentRequest();
					qiwiWebPaymentView = new QiwiWebPaymentView(request);
					currentDialog = qiwiWebPaymentView;
					qiwiWebPaymentView.show();
				}
				break;

				// ////////// QIWI WEB PAYMENT DIALOG //////////
			case 14 :
				// ///////// DWOLLA CHECKOUT DIALOG //////////
				if(dwollaCheckoutView != null)
				{
					// Rebuilt from the stored flow and checkout id; without a prior
					// initDwollaCheckoutView, 14 is pushed with no dialog shown.
					DwollaPayment flow = dwollaCheckoutView.getPayment();
					String checkoutId = dwollaCheckoutView.getCheckoutId();
					dwollaCheckoutView = new DwollaCheckoutView(flow, checkoutId);
					currentDialog = dwollaCheckoutView;
					dwollaCheckoutView.show();
				}
				break;

				// ///////// DWOLLA CHECKOUT DIALOG //////////
			case 16 :
				// ///////// BANK ACCOUNT DIALOG //////////
				bankAccountView = new BankAccountView(isForGoogleWallet);
				currentDialog = bankAccountView;
				bankAccountView.show();
				break;

				// ///////// BANK ACCOUNT DIALOG //////////
		}
		// Push the screen to the back stack. That indicates that we're fully
		// initialized.
		backStack.push(Integer.valueOf(screen));
	}

	public final int getCurrentScreen()
	{
		return currentScreen;
	}

	/**
	 * May be null after unwindScreens. It can still point to an earlier screen's dialog when the
	 * last showScreen call showed nothing.
	 */
	public final CheckoutDialog getCurrentDialog()
	{
		return currentDialog;
	}

	/**
	 * Gets the back stack of the shown screens.
	 * @return The current back stack.
	 */
	public final Stack getBackStack()
	{
		// Returns the live stack, not a copy, so any push or pop by a caller changes what
		// unwindScreens and rebuildScreen see.
		return backStack;
	}

  /**
   * Builds a new info dialog titled with the error string and stores it as messageDialog,
   * replacing any earlier one. The message is kept so rebuildScreen and the listeners can show it
   * again.
   */
  public final void showError(final String message)
  {
    messageDialog =  new InfoDialog(activity, ResourceLoader.getString(R.string.error), message, false, null, false);
    errorMessage = message;
	 messageDialog.show();
  }

  /**
   * Order matters here. The remember-user request and the result intent both read the session, so
   * they run before the session is cleared. The screens are unwound before the root views are
   * removed and the activity finishes.
   */
  public final void finishCheckout()
  {
    // Remember using the mandatory pattern, if applicable
    if(currentScreen == 4 && CheckoutSession.getInstance().getBoolean("REMEMBER_USER_DETAILS") && CheckoutSession.getInstance().getBoolean("MANDATORY_PATTERN") && !CheckoutSession.getInstance().getBoolean("IS_PIN_SET"))
	{
		try
        {
      	// Sent only from the thank-you page (4), when user details are to be remembered, a pattern
      	// is mandatory and no PIN is set. A PaymentException is swallowed so finishing still goes
      	// ahead.
      	new RememberUserRequest(activity, false).sendRequest();
        }
        catch(final PaymentException e1)
        {
        }
	}

    if(CheckoutSession.getInstance().getValue("RESPONSE_ERROR_CODE") != null)
	{
		// The value is cast to Integer. A non-zero code sets RESULT_CANCELED with the code and
		// message as extras (when a flow was attached), while zero leaves the result untouched.
		int errorCode = ((Integer)CheckoutSession.getInstance().getValue("RESPONSE_ERROR_CODE")).intValue();
		if (errorCode != 0 && activity != null) 
		{
			Intent intent = new Intent();
			intent.putExtra("com.elnerio.android.lib.ZOOZ_RESPONSE_ERROR_CODE", errorCode);
			intent.putExtra("com.elnerio.android.lib.ZOOZ_RESPONSE_ERROR_MESSAGE", CheckoutSession.getInstance().getString("RESPONSE_ERROR_MESSAGE"));
			activity.setResult(Activity.RESULT_CANCELED, intent);
		}
	}
	// Clears the session only after its error code and message have been read above.
	CheckoutSession.getInstance().clear();
	// A pay tap ends the timeout for this checkout only; the next one starts with it again.
	CheckoutDialog.timeoutCancelled = false;

    unwindScreens();
    // Null only when attach never ran, since only createRootLayout assigns it.
    if(rootLayout != null)
    {
    	rootLayout.removeAllViews();
    }
    // A null activity means attach never ran; in that case the result intent above is skipped as
    // well.
    if(activity != null)
    {
    	activity.finish();
    }
  }

	/**
	 * Skips null dialogs and dialogs that are already hidden, so an id stacked twice leads to only
	 * one real dismissal.
	 */
	private static void dismissDialog(CheckoutDialog dialog)
	{
		if(dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	/**
	 * First closes at most one inner dialog, the first match in the order below. Then it pops
	 * every id off the back stack and dismisses the dialog stored for that id. Example: stack [9,
	 * 2] pops 2 and closes the card form, then pops 9. Ids without a case are popped and ignored.
	 */
	private void unwindScreens()
	{
      if(selectPaymentMethodDialog != null && selectPaymentMethodDialog.isDeleteDialogShowing())
      {
        selectPaymentMethodDialog.hideDeleteDialog();
      }
	  else if(pendingAction != null && pendingAction.isShowing())
	  {
	    pendingAction.dismiss();
	  }
      else if(messageDialog != null && messageDialog.isShowing())
      {
    	  messageDialog.dismiss();
      }
      else if(creditCardForm != null && creditCardForm.isErrorShowing())
      {
        creditCardForm.dismissError();
      }
	  else if(creditCardForm != null && creditCardForm.isCvvHelpShowing())
	  {
	    creditCardForm.dismissCvvHelp();
	  }
	  else if(orderReviewDialog != null && orderReviewDialog.isHelpShowing())
	  {
	    orderReviewDialog.hideHelp();
	  }
	  else if(patternDialog != null && patternDialog.isHelpShowing())
	  {
	    patternDialog.hideHelp();
	  }
	  else if(fundSourceDialog != null && fundSourceDialog.isHelpShowing())
	  {
		  fundSourceDialog.dismissHelpDialog(); 
	  }
	  else if(fundSourceDialog != null && fundSourceDialog.isErrorShowing())
	  {
		fundSourceDialog.dismissErrorDialog();
      }
      // Pops until the stack is empty, so each pushed entry, duplicates included, is visited once.
      while(!backStack.isEmpty())
      {
    	  int current = ((Integer) backStack.pop()).intValue();
    	  switch(current)
    	  {
    	  case 1:
    		  dismissDialog(fundSourceDialog);
              break;
    	  case 2:
    		  dismissDialog(creditCardForm);
              break;
    	  case 3:
    		  dismissDialog(patternDialog);
              break;
    	  case 4:
    		  dismissDialog(thankYouPage);
              break;
    	  case 5:
    		  dismissDialog(thankYouPageAlt);
              break;
    	  case 6:
    		  dismissDialog(selectPaymentMethodDialog);
              break;
    	  case 7:
    		  dismissDialog(orderReviewDialog);
              break;
    	  case 9:
    		  // Also dismisses the Klarna form below
    		  dismissDialog(selectPaymentTypeDialog);
    	  case 10:
    		  dismissDialog(klarnaForm);
              break;
    	  case 17:
    		  dismissDialog(billingAddressForm);
              break;
    	  case 12:
    		  dismissDialog(qiwiForm);
              break;
    	  case 13:
    		  dismissDialog(qiwiWebPaymentView);
              break;
    	  case 14:
    		  dismissDialog(dwollaCheckoutView);
              break;
    	  case 16:
    		  dismissDialog(bankAccountView);
              break;
    	  }
      }
      // Leaves the flow with no screen: getCurrentScreen returns -1 and getCurrentDialog returns
      // null.
      this.currentScreen = -1;
      this.currentDialog = null;
	}
	
	public final SelectPaymentMethodDialog getSelectPaymentMethodDialog() {
		return selectPaymentMethodDialog;
	}

	/**
	 * Recreates the root and panel on the current activity and reopens the top screen's dialog
	 * together with the inner dialog that was open. It also returns early when both currentDialog
	 * and dwollaCheckoutView are null.
	 */
	public final void rebuildScreen()
	{
		// Do not rebuild while the Dwolla checkout view is showing
		if(currentDialog == dwollaCheckoutView)
		{
			return;
		}
		// All flags are cleared first, so the replay reflects only what is open now.
		reopenPaymentFlag = false;
		reopenHelp = false;
		reopenError = false;
		reopenLoading = false;
		reopenFundSourceError = false;
		// Close all currently open dialogs and then recreate and call redraw on
		// their views.
		if(contentLayout != null)
		{
			contentLayout.removeAllViews();
		}

		// Remember which inner dialog was open so it can be reopened
		if(selectPaymentMethodDialog != null && selectPaymentMethodDialog.isDeleteDialogShowing())
		{
			// Only the first open inner dialog is recorded. reopenPaymentFlag covers three cases:
			// the delete confirmation, the pending action and a card form error. The first two are
			// closed here; the form error is left as it is.
			reopenPaymentFlag = true;
			selectPaymentMethodDialog.hideDeleteDialog();
		}
		else if(pendingAction != null && pendingAction.isShowing())
		{
		  reopenPaymentFlag = true;
		  pendingAction.dismiss();
		}
	    else if(creditCardForm != null && creditCardForm.isErrorShowing())
	    {
	    	// Recreate payment dialog and reopen error dialog
	    	reopenPaymentFlag = true;
	    }
	    // Recreate payment dialog and reopen help dialog
	    // Recreate pattern dialog and reopen help dialog
	    // Recreate order review dialog and reopen help dialog
	    // Recreate fund source dialog and reopen help dialog
	    else if((creditCardForm != null && creditCardForm.isCvvHelpShowing()) || (fundSourceDialog != null && fundSourceDialog.isHelpShowing()) || (orderReviewDialog != null && orderReviewDialog.isHelpShowing()) || (patternDialog != null && patternDialog.isHelpShowing()))
	    {
	      // Help dialogs are not closed here. The listener of the screen being rebuilt shows help
	      // again on the new dialog.
	      reopenHelp = true;
	    }
		else if(messageDialog != null && messageDialog.isShowing())
		{
			reopenError = true;
			messageDialog.dismiss();
		}
		else if(loadingDialog != null && loadingDialog.isShowing())
		{
		      reopenLoading = true;
		      loadingDialog.dismiss();
		      // Dropped after dismissal; any replay builds a new loading dialog through
		      // showLoading.
		      loadingDialog = null;
		}
		else if(fundSourceDialog != null && fundSourceDialog.isErrorShowing())
		{
			// Also not closed here; FundSourceDismissListener shows the error dialog again on the
			// new view.
			reopenFundSourceError = true; 
		}
		
		// Create activity views
		this.rootLayout = new RelativeLayout(this.activity);
		this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.rootLayout.setGravity(Gravity.CENTER);
		activity.setContentView(createRootLayout(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Paint container rectangle
		PaintDrawable backgroundDrawable = new PaintDrawable();
		backgroundDrawable.setCornerRadius(DimenUtils.dpToPx(5));
		backgroundDrawable.getPaint().setColor(0xFFEEEEEE);

		// Uses the same size rules as showInitialScreen, with the orientation and tablet values
		// read again from the session.
		this.contentLayout = new LinearLayout(this.activity);
		if(CheckoutSession.getInstance().getBoolean("IS_PORTRAIT")
				|| CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
		{
			if(CheckoutSession.getInstance().getBoolean("IS_TABLET"))
			{
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
						DimenUtils.dpToPx(420), DimenUtils.dpToPx(700)));
			}
			else
			{
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(DimenUtils.dpToPx(300), DimenUtils.dpToPx(420)));
			}
		}
		else
		{
			if(CheckoutSession.getInstance().getBoolean("IS_TABLET"))
			{
				contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
						DimenUtils.dpToPx(700), DimenUtils.dpToPx(420)));
			}
			else
			{
				contentLayout.setLayoutParams(
						new LinearLayout.LayoutParams(
								DimenUtils.dpToPx(420),
								DimenUtils.dpToPx(300)));

			}
		}
		contentLayout.setBackgroundDrawable(backgroundDrawable);
		rootLayout.addView(contentLayout);

      // With nothing stacked, only the bare panel is left and no dialog is reopened.
      if(backStack.isEmpty()) {
        return;
      }
      // Purge current state
      backStack.pop();
      
      // Reopen the last used - currentState
	  CheckoutDialog.markForced();
	  // The top id is popped and currentScreen is pushed back at the end, so the stack depth is
	  // kept: [9, 2] with currentScreen 2 becomes [9, 2] again. Screens 1, 2, 3, 6 and 7 save
	  // their state, attach a listener and dismiss; the listener builds and shows the replacement
	  // once the old dialog is gone. All other screens are rebuilt inline here.
	  switch(this.currentScreen)
	  {
		  case 1:
			  // Fundsource
			  fundSourceDialog.saveState();
			  fundSourceDialog.setOnDismissListener(new FundSourceDismissListener(this));
			  fundSourceDialog.dismiss();
			  break;
		  case 2:
			  // Credit card form
			  creditCardForm.saveState();
			  creditCardForm.setOnDismissListener(new PaymentMethodDismissListener(this));
			  creditCardForm.dismiss();
			  break;
		  case 3:
			  // Pattern
			  patternDialog.saveState();
			  patternDialog.setOnDismissListener(new PaymentPlanDismissListener(this));
			  patternDialog.dismiss();
			  break;
		  case 4:
			  // Thank you page
			  thankYouPage.saveRememberChoice();
			  thankYouPage.dismiss();
			  thankYouPage = new ThankYouPage();
			  currentDialog = thankYouPage;
			  thankYouPage.show();
			  // The thank-you pages replay only loading, not errors or help.
			  if(reopenLoading)
			  {
				  showLoading(null);
			  }
			  break;
		  case 5:
			  // Thank you page, PIN-required variant
			  thankYouPageAlt.saveRememberChoice();
			  thankYouPageAlt.dismiss();
			  thankYouPageAlt = new ThankYouPageAlt();
			  currentDialog = thankYouPageAlt;
			  thankYouPageAlt.show();
			  if(reopenLoading)
			  {
				  showLoading(null);
			  }
			  break;
		  case 6:
			  // Saved payment methods
			  selectPaymentMethodDialog.saveState();
			  selectPaymentMethodDialog.setOnDismissListener(new LoginDismissListener(this));
			  selectPaymentMethodDialog.dismiss();
			  break;
		  case 7:
			  // Order review
			  orderReviewDialog.saveState();
			  orderReviewDialog.setOnDismissListener(new OrderReviewDismissListener(this));
			  orderReviewDialog.dismiss();
			  break;
		  case 9:
			  // Payment types
			  selectPaymentTypeDialog.dismiss();
			  selectPaymentTypeDialog = new SelectPaymentTypeDialog();
			  currentDialog = selectPaymentTypeDialog;
			  selectPaymentTypeDialog.show();
			  // The type list keeps no saved state before being rebuilt. Error takes precedence over
			  // loading.
			  if(reopenError)
			  {
				  showError(errorMessage);
			  }
			  else if(reopenLoading)
			  {
				  showLoading(null);
			  }
			  break;
		  case 10:
			  // Klarna
			  klarnaForm.saveFormState();
			  klarnaForm.dismiss();
			  klarnaForm = new KlarnaForm();
			  klarnaForm.prefillFields();
			  currentDialog = klarnaForm;
			  klarnaForm.show();
			  if(reopenError)
			  {
				  showError(errorMessage);
			  }
			  else if(reopenLoading)
			  {
				  showLoading(null);
			  }
			  break;
		  case 17:
			  // Billing address
			  billingAddressForm.saveFields();
			  billingAddressForm.dismiss();
			  billingAddressForm = new BillingAddressForm();
			  currentDialog = billingAddressForm;
			  billingAddressForm.show();
			  if(reopenError)
			  {
				  showError(errorMessage);
			  }
			  else if(reopenLoading)
			  {
				  showLoading(null);
			  }
			  break;
		  case 12:
			  // Qiwi form
			  qiwiForm.saveFields();
			  qiwiForm.dismiss();
			  qiwiForm = new QiwiFormView();
			  currentDialog = qiwiForm;
			  qiwiForm.show();
			  if(reopenError)
			  {
				  showError(errorMessage);
			  }
			  else if(reopenLoading)
			  {
				  showLoading(null);
			  }
			  break;
		  case 13:
			  // Qiwi web payment
			  if(qiwiWebPaymentView != null)
			  {
				  // Skipped when no Qiwi view was ever stored; the id is still pushed below.
				  PaymentRequest request = qiwiWebPaymentView.getPaymentRequest();
				  qiwiWebPaymentView.dismiss();
				  qiwiWebPaymentView = new QiwiWebPaymentView(request);
				  currentDialog = qiwiWebPaymentView;
				  qiwiWebPaymentView.show();
				  if(reopenError)
				  {
					  showError(errorMessage);
				  }
				  else if(reopenLoading)
				  {
					  showLoading(null);
				  }
			  }
			  break;
		  case 14:
			  // Dwolla checkout
			  if(dwollaCheckoutView != null)
			  {
				  // Rebuilt from the stored flow and checkout id; only loading is replayed.
				  DwollaPayment flow = dwollaCheckoutView.getPayment();
				  String checkoutId = dwollaCheckoutView.getCheckoutId();
				  dwollaCheckoutView.dismiss();
				  dwollaCheckoutView = new DwollaCheckoutView(flow, checkoutId);
				  currentDialog = dwollaCheckoutView;
				  dwollaCheckoutView.show();
				  if(reopenLoading)
				  {
					  showLoading(null);
				  }
			  }
			  break;
		  case 16:
			  // Bank account
			  bankAccountView.saveValues();
			  bankAccountView.dismiss();
			  // The rebuilt view always gets false for isForGoogleWallet, whatever value
			  // showScreen used.
			  bankAccountView = new BankAccountView(false);
			  currentDialog = bankAccountView;
			  bankAccountView.show();
			  if(reopenError)
			  {
				  showError(errorMessage);
			  }
			  else if(reopenLoading)
			  {
				  showLoading(null);
			  }
			  break;
	  }
	  backStack.push(Integer.valueOf(currentScreen));
    }
}
