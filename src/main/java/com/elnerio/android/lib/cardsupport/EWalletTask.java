/*
 * Runs an e-wallet payment as a ServerTask. runInBackground picks a request by wallet type, fund
 * source id and stored key. handleResult restores the screen orientation and opens the Qiwi or
 * Dwolla payment view, while handleFailure passes the error to the pending action. Both callbacks
 * read and write flags in the shared CheckoutSession, and the CheckoutFlow singleton supplies the
 * activity and the views.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.billing.CheckoutDialog;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.QiwiPaymentMethod;
import com.elnerio.android.lib.model.enums.EWalletType;
import com.elnerio.android.lib.request.DoPayRequest;
import com.elnerio.android.lib.request.DwollaPayment;
import com.elnerio.android.lib.request.EWalletOpenPaymentRequest;
import com.elnerio.android.lib.request.EWalletPaymentRequest;
import com.elnerio.android.lib.request.PaymentRequest;

/**
 * Asynchronous task to handle server payment communication. This will build the
 * matching server request, return the data object on the UI thread,
 * or report server errors.
 *
 */
public final class EWalletTask extends ServerTask
{
    /** The payment method information for the charge. */
    private FundSource paymentMethod;

    /** The return URL. */
    private String returnUrl;

    /** The amount to charge. */
    private double amount;

    /** The currency. */
    private String currency;

    /** The payment reference. */
    private String reference;

    /** The dialog object to callback with the result. */
    private CheckoutDialog callback;

    /**
     * Constructor.
     * @param context Context of the current activity.
     * @param paymentMethod The payment method information for the charge.
     * @param returnUrl The return URL.
     * @param amount The amount to charge.
     * @param currency The currency.
     * @param reference The payment reference.
     * @param callback The dialog object to callback with the result.
     */
    public EWalletTask(final Context context, final FundSource paymentMethod, final String returnUrl,
            final double amount, final String currency, final String reference, final CheckoutDialog callback)
    {
        // All values are kept as given. Amount, currency and reference reach the server only
        // through DoPayRequest.
        super(context);
        this.paymentMethod = paymentMethod;
        this.returnUrl = returnUrl;
        this.amount = amount;
        this.currency = currency;
        this.reference = reference;
        this.callback = callback;
    }

    /**
     * Recover from the error and notify the user.
     */
    @Override
    protected void handleFailure()
    {
        // error is the inherited field. String.valueOf lets a null message be logged.
        String errorMessage = error.getMessage();
        Log.d("EWalletASyncTask", String.valueOf(errorMessage));

        String failureMessageSuffix = CheckoutSession.getInstance().getString("ERROR_MESSAGE_SUFFIX");
        if (!MoneyFormat.isEmpty(failureMessageSuffix))
        {
            // The configured suffix is appended after one space before the message reaches the
            // pending action.
            errorMessage += (" " + failureMessageSuffix);
        }

        CheckoutFlow.getInstance().startPendingAction(errorMessage, this.paymentMethod, this.context);
    }

    /**
     * Restore the screen orientation, then open the Qiwi web payment view for Qiwi or the
     * Dwolla checkout view otherwise, and dismiss the callback dialog with the matching result.
     */
    @Override
    protected void handleResult(final Object result)
    {
        KeyValueEntry resultData = (KeyValueEntry) result;
        
        // Records in the session that a server call took place, before any orientation change.
        CheckoutSession.getInstance().put("IS_SERVER_CALL", true);
        // Forced portrait leaves the orientation untouched. Otherwise the flags are checked in
        // order, requesting portrait, then reverse landscape, and landscape by default.
        if (CheckoutSession.getInstance().getBoolean("IS_FORCE_PORTRAIT"))
        {
            // do nothing
        } else if (CheckoutSession.getInstance().getBoolean("IS_PORTRAIT"))
        {
            CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (CheckoutSession.getInstance().getBoolean("IS_REVERSE_LANDSCAPE"))
        {
            CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else
        {
            CheckoutFlow.getInstance().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        // The cast must match what runInBackground returned for this wallet type: a PaymentRequest
        // for Qiwi, a DwollaPayment otherwise. The two dismiss codes tell the dialog which view
        // was opened.
        if (this.paymentMethod.getType().equals(EWalletType.Qiwi))
        {
            CheckoutFlow.getInstance().initQiwiWebPaymentView((PaymentRequest) resultData);
            this.callback.dismissWithResult(13);
        } else
        {
            CheckoutFlow.getInstance().initDwollaCheckoutView((DwollaPayment) resultData, this.returnUrl);
            this.callback.dismissWithResult(14);
        }
    }

    /**
     * Create the appropriate request object, send to the server, and return the resulting data.
     */
    @Override
    protected Object runInBackground(final Object[] parameters)
    {
        KeyValueEntry data = new KeyValueEntry();
        // A Qiwi wallet account is used directly as the redirect URL. When it is non-empty, the
        // task returns without any server call.
        if (this.paymentMethod.getType().equals(EWalletType.Qiwi))
        {
            QiwiPaymentMethod qiwiPaymentMethod = (QiwiPaymentMethod) this.paymentMethod;
            PaymentRequest paymentRequest = new PaymentRequest();
            paymentRequest.setRedirectUrl(qiwiPaymentMethod.getWalletAccount());
            if (!MoneyFormat.isEmpty(paymentRequest.getRedirectUrl()))
            {
                return paymentRequest;
            }
        }

        // A positive fund source id pays against that source with amount, currency and reference.
        // A zero or negative id opens a new payment instead, passing only the wallet type.
        if (this.paymentMethod.getFundSourceId() > 0)
        {
            DoPayRequest payRequest = new DoPayRequest(this.context, this.reference, this.amount, this.currency, this.paymentMethod, this.returnUrl);
            data = payRequest.pay();
        } else if (!MoneyFormat.isEmpty(DeviceSignature.loadProperty(this.context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY")))
        {
            // A stored symmetric key selects the non-open request
            data = new EWalletPaymentRequest(this.context, this.paymentMethod.getType()).openPayment();
        } else
        {
            // Used when no symmetric key is stored under the current keyStoreName.
            data = new EWalletOpenPaymentRequest(this.context, this.paymentMethod.getType()).openPayment();
        }
        
        return data;
    }
}
