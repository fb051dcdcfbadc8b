/*
 * Sends the addPaymentOptionAndPay command, which registers a credit card or ELV bank account and
 * pays with it in one call. The constructor loads the stored symmetric key and adds either the
 * card fields, with the token AES-encrypted, or the bank account fields, followed by user, amount,
 * currency, GUID, device and invoice fields. pay, reached through execute, encrypts the app key
 * with the same cached key, posts secured and reads the payment id, token and status into a
 * KeyValueEntry.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class PaymentOptionPayRequest.
 */
public final class PaymentOptionPayRequest extends ServerRequest {

	/** The expiry format. */
	protected final SimpleDateFormat expiryFormat = new SimpleDateFormat("MM-yy");
	
	/**
	 * Symmetric key loaded once in the constructor; it encrypts the card token and, in pay, the
	 * APP_KEY.
	 */
	private String encryptionKey;
	
	/**
	 * Instantiates a new payment option pay request.
	 *
	 * @param context the context
	 * @param paymentOption the payment option
	 * @param payAmount the pay amount
	 * @param currencyCode the currency code
	 * @param trxGUID the trx guid
	 */
	public PaymentOptionPayRequest(Context context, FundSource paymentOption,
			double payAmount, String currencyCode, String trxGUID) {
		super(context);
		
		encryptionKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
		
		// The card's label becomes userIdNumber, and its display name and image URL are stored in
		// the session's user details as addressZip and email before addUserDetails is called.
		if (paymentOption instanceof CreditCardPaymentMethod) {
			final CreditCardPaymentMethod creditCard = (CreditCardPaymentMethod)paymentOption;
			addParam("cvvNumber", creditCard.getExtraData());
			addParam("expirationDate", expiryFormat.format(creditCard.getValidDate()));
			addParam("cardHolderName", creditCard.getCardHolderName());
			String encryptedCard = CryptoUtils.encryptAes(creditCard.getToken(), encryptionKey);
			addParam("cardNumber", encryptedCard);
			final UserDetails uDetails = CheckoutSession.getInstance().getUserDetails();
			addParam("userIdNumber", creditCard.getLabel());
			uDetails.put("addressZip", creditCard.getDisplayName());
			uDetails.put("email", creditCard.getImageUrl());
			CheckoutSession.getInstance().setUserDetails(uDetails);
		}
		else if (paymentOption instanceof ElvFundSource) {
			// ELV accounts send the bank fields in plain form. The source's subtitle is sent as
			// paymentOption and its type as the enum name in bankType. A source of any other type
			// adds neither group and carries only the common fields below.
			final ElvFundSource elvFundSource = (ElvFundSource)paymentOption;
			addParam("bankAccountHolder", elvFundSource.getAccountHolder());
			addParam("bankAccountNumber", elvFundSource.getAccountNumber());
			addParam("bankCountry", elvFundSource.getBankCountry());
			addParam("bankNumber", elvFundSource.getBankNumber());
			addParam("paymentOption", elvFundSource.getSubtitle());
			addParam("bankType", elvFundSource.getType().name());
		}
		addUserDetails();
		addParam(
				"pinCode",
				CryptoUtils.hashSha1(null));
		// The amount is sent as String.valueOf of the double, so 12.5 becomes "12.5" and 10
		// becomes "10.0".
		addParam("amount", String.valueOf(payAmount));
		addParam("currencyCode", currencyCode);
		addParam("trxGUID", trxGUID);
		addDeviceSignatures();
		addInvoiceDetails();
	}

	@Override
	protected final String getCommand() {
		return "addPaymentOptionAndPay";
	}

	/**
	 * Sends the request and reads the payment from the response.
	 */
	public final KeyValueEntry pay() throws PaymentException {
		// Uses the key cached at construction, not a fresh read from the key store.
		String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), encryptionKey);
		JSONObject jsonMessage = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
		final KeyValueEntry paymentKey = new KeyValueEntry();
		try {
			JSONObject jsonResponse = JsonUtil.unwrapResponse(jsonMessage);
			// Each response field is optional; missing ones leave the matching part of the entry
			// unset.
			if (!jsonResponse.isNull("paymentId")) {
				paymentKey.setKey(jsonResponse.getString("paymentId"));
			}
			if (!jsonResponse.isNull("paymentToken")) {
				final String paymentToken = jsonResponse.getString("paymentToken");
				paymentKey.setValue(paymentToken);
			}
			if (!jsonResponse.isNull("paymentStatus")) {
				// An unknown status name makes valueOf throw IllegalArgumentException, which
				// escapes the JSONException handler.
				paymentKey.setCategory(PaymentStatus.valueOf(jsonResponse.getString("paymentStatus")));
			}
			return paymentKey;
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
	}

	@Override
	public final Object execute() throws PaymentException {
		return pay();
	}

}
