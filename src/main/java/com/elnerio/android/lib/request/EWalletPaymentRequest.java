/*
 * Sends the same addEWalletAndOpenPayment command and parameters as the unsecured open-payment
 * request, but secured with the app key encrypted under the stored symmetric key. The constructor
 * ensures a session TRX_GUID exists and adds amount, currency, GUID, wallet type, device, user and
 * invoice fields. openPayment, reached through execute, posts them and turns the response into a
 * Qiwi PaymentRequest, a DwollaPayment or a plain KeyValueEntry. It also copies reference,
 * redirect, checkout and fund source ids onto the session's selected fund source.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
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
 * The Class EWalletPaymentRequest.
 */
public final class EWalletPaymentRequest extends ServerRequest {

	/**
	 * The wallet type of the payment method.
	 */
	private EWalletType walletType;
	
	/**
	 * Instantiates a new e wallet payment request.
	 *
	 * @param context the context
	 * @param paymentType the payment type
	 */
	public EWalletPaymentRequest(Context context, EWalletType paymentType) {
		super(context);

		/*
		 * If no transaction GUID is stored yet, generate a new one and store it in the command
		 */
		if (MoneyFormat.isEmpty(CheckoutSession.getInstance().getString("TRX_GUID"))) {
			String trxGuid = UUID.randomUUID().toString();
			CheckoutSession.getInstance().put("TRX_GUID", trxGuid);
		}
		// Read back from the session, so requests made while it stays stored share one TRX_GUID.
		final String trxGuid = CheckoutSession.getInstance().getString("TRX_GUID");
		
		this.walletType = paymentType;

		addParam("amount", CheckoutSession.getInstance().getString("PAY_AMOUNT"));
		addParam("currencyCode", CheckoutSession.getInstance().getString("CURRENCY_CODE"));
		addParam("trxGUID", trxGuid);
		// Sent as the enum constant's name, for example Qiwi or Dwolla.
		addParam("paymentOption", paymentType.name());
		addDeviceSignatures();
		addUserDetails();
		addInvoiceDetails();
	}

	@Override
	protected final String getCommand() {
		return "addEWalletAndOpenPayment";
	}

	/**
	 * Sends the request and reads the opened payment from the response.
	 */
	public final KeyValueEntry openPayment() throws PaymentException {
		// The stored key is read at send time, so a key saved by an earlier response is the one
		// used.
		final String secureKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
		String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), secureKey);
		// Unlike the unsecured open-payment request, this method neither reads nor saves any
		// symmetricKey from the response.
		JSONObject jsonMessage = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
		// Default result for wallet types other than Qiwi and Dwolla; the switch replaces it for
		// those two.
		KeyValueEntry paymentKey = new KeyValueEntry();
		// May be null or any FundSource subtype; the uses below check for null or the subtype
		// before casting further.
		final FundSource paymentOption = (FundSource)CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
		try {
			JSONObject jsonResponse = JsonUtil.unwrapResponse(jsonMessage);
			// For Qiwi, referenceId sets the source's account id, and qiwiRedirectUrl goes onto
			// the PaymentRequest and the source's wallet account. For Dwolla, checkoutId goes onto
			// both the DwollaPayment and the source.
			switch (walletType) {
				case Qiwi:
					paymentKey = new PaymentRequest();
					if (paymentOption instanceof QiwiPaymentMethod) {
						((QiwiPaymentMethod)paymentOption).resetType();
					}
					if (!jsonResponse.isNull("referenceId")) {
						final String qiwiAccountId = jsonResponse.getString("referenceId");
						if ((paymentOption != null) && (paymentOption instanceof QiwiPaymentMethod)) {
							((QiwiPaymentMethod)paymentOption).setAccountId(qiwiAccountId);
						}
					}
					if (!jsonResponse.isNull("qiwiRedirectUrl")) {
						final String qiwiAccountUrl = jsonResponse.getString("qiwiRedirectUrl");
						((PaymentRequest)paymentKey).setRedirectUrl(qiwiAccountUrl);
						if (paymentOption != null && paymentOption instanceof QiwiPaymentMethod) {
							((QiwiPaymentMethod)paymentOption).setWalletAccount(qiwiAccountUrl);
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
						if ((paymentOption != null) && (paymentOption instanceof DwollaFundSource)) {
							((DwollaFundSource)paymentOption).setCheckoutId(dwollaCheckoutId);
						}
					}
					break;
				default:
					break;
			}
			// Applied only to Dwolla or Qiwi sources; a value that cannot be read as a number
			// raises JSONException.
			if (!jsonResponse.isNull("fundSourceId")) {
				final int fundSourceId = jsonResponse.getInt("fundSourceId");
				if ((paymentOption != null) && ((paymentOption instanceof DwollaFundSource) || (paymentOption instanceof QiwiPaymentMethod))) {
					paymentOption.setFundSourceId(fundSourceId);
				}
			}
			if (!jsonResponse.isNull("paymentId")) {
				final String paymentId = jsonResponse.getString("paymentId");
				paymentKey.setKey(paymentId);
			}
			if (!jsonResponse.isNull("paymentToken")) {
				String pToken = jsonResponse.getString("paymentToken");
				paymentKey.setValue(pToken);
			}
			// An unknown status name throws IllegalArgumentException from valueOf, which the
			// JSONException handler does not catch.
			if (!jsonResponse.isNull("paymentStatus")) {
				paymentKey.setCategory(PaymentStatus.valueOf(jsonResponse.getString("paymentStatus")));
			}
			// Runs for every non-null source, after the type-specific resetType calls made inside
			// the switch.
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
