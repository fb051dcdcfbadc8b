/*
 * Runs one payment for a chosen fund source as a ServerTask. runInBackground calls executePayment,
 * which picks a request class from the fund source type, the requiresPin flag and, for some types,
 * whether the fund source id is 0, then returns that request's result. handleResult takes the
 * result as a KeyValueEntry, passes it to the session and, unless a finish callback is pending,
 * closes the CheckoutDialog with a result code. handleFailure builds a message from the task's
 * error, appends an optional session suffix and hands it, with the fund source, to CheckoutFlow.
 * The context and error fields used here come from ServerTask.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.CarrierBillingFundSource;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.request.AddUserAndKlarnaPayRequest;
import com.elnerio.android.lib.request.AddUserAndPaymentOptionPayRequest;
import com.elnerio.android.lib.request.DoPayRequest;
import com.elnerio.android.lib.request.GetCarrierBillingStatusRequest;
import com.elnerio.android.lib.request.GetPaymentStatusRequest;
import com.elnerio.android.lib.request.KlarnaPayRequest;
import com.elnerio.android.lib.request.PaymentOptionPayRequest;
import com.elnerio.android.lib.billing.CheckoutDialog;

public final class FundSourceTask extends ServerTask {
    private FundSource fundSource;
    private String description;
    private double amount;
    private String currency;
    private boolean requiresPin;
    private CheckoutDialog callback;
    /**
     * Only the branches that build a DoPayRequest read this id.
     */
    private String cardId;

    public FundSourceTask(Context context, FundSource fundSource, String description, double amount, String currency, boolean requiresPin, CheckoutDialog callback, String cardId) {
        super(context);
        this.fundSource = fundSource;
        this.description = description;
        this.amount = amount;
        this.currency = currency;
        this.requiresPin = requiresPin;
        this.callback = callback;
        this.cardId = cardId;
    }

    /**
     * Every case either returns a request's execute result or throws PaymentException, so no case
     * falls through into the next one.
     */
    private Object executePayment() {
        switch (fundSource.getType()) {
            case CreditCard:
                // Card sources of class CreditCardPaymentMethod go through the payment-option
                // requests chosen by requiresPin. Any other card source is paid by DoPayRequest
                // with cardId.
                if (fundSource instanceof CreditCardPaymentMethod) {
                    // With requiresPin, the plain PaymentOptionPayRequest is used. Without it, the
                    // request that also adds the user is used.
                    if (requiresPin) {
                        return new PaymentOptionPayRequest(
                                context,
                                fundSource,
                                amount,
                                currency,
                                description).execute();
                    } else {
                        return new AddUserAndPaymentOptionPayRequest(
                                context,
                                fundSource,
                                amount,
                                currency,
                                description).execute();
                    }
                } else {
                    return new DoPayRequest(
                            context,
                            cardId,
                            amount,
                            currency,
                            fundSource,
                            description).execute();
                }
            case ELV:
                if (requiresPin) {
                    // Id 0 selects PaymentOptionPayRequest, and any other id selects DoPayRequest.
                    // The same id test picks the request in the Klarna case below.
                    if (fundSource.getFundSourceId() == 0) {
                        return new PaymentOptionPayRequest(
                                context,
                                fundSource,
                                amount,
                                currency,
                                description).execute();
                }
                else
                {
                	return new DoPayRequest(
                        context,
                        cardId,
                        amount,
                        currency,
                        fundSource,
                        description).execute();
                }
                
                } else {
                    return new AddUserAndPaymentOptionPayRequest(
                            context,
                            fundSource,
                            amount,
                            currency,
                            description).execute();
                }
            case PayPal:
                // This case ignores requiresPin and always uses DoPayRequest.
                return new DoPayRequest(
                        context,
                        cardId,
                        amount,
                        currency,
                        fundSource,
                        description).execute();
            case Klarna:
                if (requiresPin) {
                    if (fundSource.getFundSourceId() == 0) {
                        // These requests take their language from KlarnaUtils and receive no fund
                        // source object.
                        return new KlarnaPayRequest(
                                context,
                                KlarnaUtils.getKlarnaLanguage(),
                                amount,
                                currency,
                                description).execute();
                    } else {
                        return new DoPayRequest(
                                context,
                                cardId,
                                amount,
                                currency,
                                fundSource,
                                description).execute();
                    }
                } else {
                    return new AddUserAndKlarnaPayRequest(
                            context,
                            KlarnaUtils.getKlarnaLanguage(),
                            amount,
                            currency,
                            description).execute();
                }
            case CarrierBilling:
                // The casts assume that a source of type CarrierBilling is a
                // CarrierBillingFundSource. Any other class throws ClassCastException.
                String sms = ((CarrierBillingFundSource) fundSource).getSmsNumber();
                String keyword = ((CarrierBillingFundSource) fundSource).getKeyword();
                // The udid is read even in the sandbox, although there it goes only unused;
                // outside the sandbox it becomes part of the SMS body.
                String udid = CheckoutSession.getInstance().getUdid(context);
                boolean isSandbox =
                        CheckoutSession.getInstance().getBoolean("IS_SANDBOX");
                // the SMS is sent only outside the sandbox
                if (!isSandbox) {
                    try {
                        SmsManager smgr = SmsManager.getDefault();
                        // The body is keyword, space, udid, "||", program id, "||", description. For
                        // example, "PAY", "u1", "42" and "Coins" give "PAY u1||42||Coins". A null
                        // keyword prints as "null".
                        StringBuilder sb = new StringBuilder(String.valueOf(keyword));
                        sb.append(" ");
                        sb.append(udid);
                        String programId = CheckoutSession.getInstance().getPosConfiguration().getProgramId();
                        sb.append("||");
                        sb.append(programId);
                        sb.append("||");
                        sb.append(description);
                        // The sent and delivery intents are null, so no delivery report comes
                        // back. Only exceptions thrown by this call reach the catch blocks below.
                        smgr.sendTextMessage(sms, null, sb.toString(), null, null);
                    } catch (SecurityException se) {
                        // This catch must come before the Exception catch, since Java rejects a
                        // subclass catch placed after its superclass. The message joins
                        // missing_permission, "SEND_SMS" and the instructions string with no
                        // separators.
                        throw new PaymentException(ResourceLoader.getString(R.string.missing_permission)
                                + "SEND_SMS"
                                + ResourceLoader.getString(R.string.missing_premission_instructions));
                    } catch (Exception e) {
                        // Covers other send failures, such as the IllegalArgumentException that
                        // sendTextMessage throws for an empty number or text.
                        throw new PaymentException(ResourceLoader.getString(R.string.error_sms) + e.getMessage());
                    }
                }
                // The status request runs even in the sandbox, where no SMS was sent.
                // With a stored key (requiresPin) the secured request is used, as for the other types.
                if (requiresPin) {
                    return new GetPaymentStatusRequest(context, description).execute();
                } else {
                    return new GetCarrierBillingStatusRequest(context, description).execute();
                }
            default:
                Log.e("GeneralAsyncTask", "Fund Source not supported.");
                throw new PaymentException(ResourceLoader.getString(R.string.fs_not_supported_error));
        }
    }

    @Override
    protected final void handleFailure() {
        // strip the Klarna exception prefix from the message
        String errorMsg = error.getMessage();
        // The first 51 characters are dropped only when the message has this prefix and is longer
        // than 51. For example, a 60-character message with the prefix keeps its last 9
        // characters. Shorter or other messages are kept whole.
        if (errorMsg.startsWith("com.klarna.api.KlarnaException") &&
                errorMsg.length() > 51) {
            errorMsg = errorMsg.substring(51);
        }
        Log.d("GeneralAsyncTask", errorMsg);
        // check and add suffix to the error.
        String suffix =
                CheckoutSession.getInstance().getString("ERROR_MESSAGE_SUFFIX");
        String fullErrorMsg;
        // For example, "Card declined" with the suffix "Try again" gives "Card declined Try
        // again". A suffix that MoneyFormat.isEmpty rejects leaves the message unchanged.
        if (!MoneyFormat.isEmpty(suffix)) {
            fullErrorMsg = errorMsg + " ";
            fullErrorMsg += suffix;
        } else {
            fullErrorMsg = errorMsg;
        }
        // The only reporting step for a failure: the message and the failed fund source go to
        // CheckoutFlow.
        CheckoutFlow.getInstance().startPendingAction(fullErrorMsg, fundSource, context);
    }

    @Override
    protected final void handleResult(Object result) {
        // The cast assumes every request in executePayment returns a KeyValueEntry. Any other type
        // throws ClassCastException.
        KeyValueEntry paymentResult = (KeyValueEntry) result;
        // This runs before the close decision, so the session gets the result even when the dialog
        // stays open.
        CheckoutSession.getInstance().finishWithResult(paymentResult);
        // the dialog is left open when a finish callback is pending
        boolean close = true;
        String callbackAction =
                CheckoutSession.getInstance().getString("CALLBACK_ACTION");
        // Both conditions are needed: a non-null CALLBACK_ACTION on its own does not keep the
        // dialog open.
        if (callbackAction != null &&
                CheckoutSession.getInstance().getBoolean("IS_FINISH_CALLBACK")) {
            close = false;
        }
        if (close) {
            // The code comes from the session's IS_PIN_REQUIRED flag, not from this task's
            // requiresPin field: 5 when the flag is true, 4 otherwise.
            if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
                callback.dismissWithResult(5);
            } else {
                callback.dismissWithResult(4);
            }
        }
    }

    @Override
    protected final Object runInBackground(Object[] params) {
        // A PaymentException from executePayment is not caught here and leaves this method.
        return executePayment();
    }
}
