/*
 * Sends the addEWalletAndOpenPayment command for a Qiwi, Dwolla or other e-wallet, using the
 * amount, currency and transaction GUID held in the checkout session. The constructor makes sure
 * the session has a TRX_GUID and builds the params. openPayment, reached through execute, posts
 * them without an encrypted app key and saves any symmetric key the server returns. It then builds
 * a wallet-specific result entry from the response and writes the returned identifiers onto the
 * session's selected fund source.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.DwollaFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.QiwiPaymentMethod;
import com.elnerio.android.lib.model.enums.EWalletType;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class EWalletOpenPaymentRequest.
 */
public final class EWalletOpenPaymentRequest extends ServerRequest {

	/**
	 * The wallet type of the payment method.
	 */
	private EWalletType walletType;
	
	/**
	 * Instantiates a new e wallet open payment request.
	 *
	 * @param context the context
	 * @param walletType the wallet type
	 */
	public EWalletOpenPaymentRequest(Context context, EWalletType walletType) {
		super(context);
		
		// Generate a new transaction GUID if none is stored yet
		if (MoneyFormat.isEmpty(CheckoutSession.getInstance().getString("TRX_GUID"))) {
			String trxGuid = UUID.randomUUID().toString();
			CheckoutSession.getInstance().put("TRX_GUID", trxGuid);
		}
		// The GUID is read back from the session, so every request built while it stays stored
		// shares the same TRX_GUID.
		final String trxGuid = CheckoutSession.getInstance().getString("TRX_GUID");
		this.walletType = walletType;

		addParam("amount", CheckoutSession.getInstance().getString("PAY_AMOUNT"));
		addParam("currencyCode", CheckoutSession.getInstance().getString("CURRENCY_CODE"));
		addParam("trxGUID", trxGuid);
		// Sent as the enum constant's name, for example Qiwi or Dwolla.
		addParam("paymentOption", walletType.name());
		addDeviceSignatures();
		addUserDetails();
		addInvoiceDetails();
	}

	@Override
	protected final String getCommand() {
		return "addEWalletAndOpenPayment";
	}

	/**
	 * Sends the request unsecured, stores a returned symmetric key and reads the opened payment.
	 */
	public final KeyValueEntry openPayment() throws PaymentException {
		// Posted unsecured, so this path does not depend on a symmetric key already being stored
		// on the device.
		JSONObject jsonMessage = ServerClient.getInstance().postUnsecured(params);

		// Default result, kept for wallet types other than Qiwi and Dwolla. Those two cases
		// replace it with a PaymentRequest or a DwollaPayment, both assignable to KeyValueEntry.
		KeyValueEntry paymentKey = new KeyValueEntry();
		// The selected source may be null or of any FundSource subtype, and each use below checks
		// for null or the subtype first. A stored value that is not a FundSource fails this cast
		// with ClassCastException.
		final FundSource paymentOption = (FundSource)CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
		try {
			final JSONObject jsonResponse = JsonUtil.unwrapResponse(jsonMessage);
			// A returned symmetricKey is saved as SYMMETRIC_KEY, so later secured requests encrypt
			// their app key with it.
			if (!jsonResponse.isNull("symmetricKey")) {
				final String newSymmetricKey = jsonResponse.getString("symmetricKey");
				DeviceSignature.saveProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY",
							newSymmetricKey);
			}
			// For Qiwi, referenceId becomes the source's account id, and qiwiRedirectUrl is set
			// both on the returned PaymentRequest and as the source's wallet account. For Dwolla,
			// checkoutId goes onto both the DwollaPayment and the source.
			switch (walletType) {
				case Qiwi:
					paymentKey = new PaymentRequest();
					if (paymentOption instanceof QiwiPaymentMethod) {
						((QiwiPaymentMethod)paymentOption).resetType();
					}
					if (!jsonResponse.isNull("referenceId")) {
						final String qiwiRefId = jsonResponse.getString("referenceId");
						
						if (paymentOption != null && paymentOption instanceof QiwiPaymentMethod) {
							((QiwiPaymentMethod)paymentOption).setAccountId(qiwiRefId);
						}
					}
					if (!jsonResponse.isNull("qiwiRedirectUrl")) {
						final String qiwiRedirectUrl = jsonResponse.getString("qiwiRedirectUrl");
						((PaymentRequest)paymentKey).setRedirectUrl(qiwiRedirectUrl);

						if (paymentOption != null && paymentOption instanceof QiwiPaymentMethod) {
							((QiwiPaymentMethod)paymentOption).setWalletAccount(qiwiRedirectUrl);
						}
					}
					break;
				case Dwolla:
					paymentKey = new DwollaPayment();
					if (paymentOption instanceof DwollaFundSource) {
						((DwollaFundSource)paymentOption).resetType();
					}
					if (!jsonResponse.isNull("checkoutId")) {
						final String dwollaCheckoutId = jsonResponse.getString("checkoutId");
						((DwollaPayment)paymentKey).setCheckoutId(dwollaCheckoutId);
						
						if (paymentOption != null && paymentOption instanceof DwollaFundSource) {
							((DwollaFundSource)paymentOption).setCheckoutId(dwollaCheckoutId);
						}
					}
					break;
				default:
					break;
			}
			// The fundSourceId is applied only to Dwolla or Qiwi sources. getInt throws
			// JSONException when the value cannot be read as a number.
			if (!jsonResponse.isNull("fundSourceId")) {
				final int fundSourceId = jsonResponse.getInt("fundSourceId");
				if (paymentOption != null && (paymentOption instanceof DwollaFundSource || paymentOption instanceof QiwiPaymentMethod)) {
					paymentOption.setFundSourceId(fundSourceId);
				}
			}
			// paymentId, paymentToken and paymentStatus fill the key, value and category of
			// whichever entry the switch produced. An unknown status name makes valueOf throw
			// IllegalArgumentException, outside the JSONException handler.
			if (!jsonResponse.isNull("paymentId")) {
				paymentKey.setKey(jsonResponse.getString("paymentId"));
			}
			if (!jsonResponse.isNull("paymentToken")) {
				paymentKey.setValue(jsonResponse.getString("paymentToken"));
			}
			if (!jsonResponse.isNull("paymentStatus")) {
				paymentKey.setCategory(PaymentStatus.valueOf(jsonResponse.getString("paymentStatus")));
			}
			// resetType runs here on any non-null source, in addition to the type-specific calls
			// made before the response fields were read.
			if (paymentOption != null) {
				paymentOption.resetType();
			}
			return paymentKey;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}

	@Override
	public final Object execute() throws PaymentException {
		return openPayment();
	}
	
}
