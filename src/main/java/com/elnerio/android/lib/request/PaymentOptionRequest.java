/*
 * Sends the addPaymentOption command to register a credit card or ELV bank account without paying.
 * The constructor loads the stored symmetric key, adds the card fields with an AES-encrypted token
 * or the bank fields, and then user, currency, device and invoice fields. addPaymentOption,
 * reached through execute, encrypts the app key with that cached key and posts secured, ignoring
 * the response.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.CreditCardPaymentMethod;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.UserDetails;

import java.text.SimpleDateFormat;

/**
 * The Class PaymentOptionRequest.
 */
public final class PaymentOptionRequest extends ServerRequest {

	/** The expiry format. */
	protected final SimpleDateFormat expiryFormat = new SimpleDateFormat("MM-yy");
	
	/**
	 * Loaded once at construction and used for both the card token and the app key.
	 */
	private String encryptionKey;
	
	/**
	 * Instantiates a new payment option request.
	 *
	 * @param context the context
	 * @param paymentOption the payment option
	 * @param currencyCode the currency code
	 */
	public PaymentOptionRequest(Context context, FundSource paymentOption,
			String currencyCode) {
		super(context);

		encryptionKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
		
		// The label, display name and image URL are routed as in the pay request: userIdNumber as
		// a param, addressZip and email into the session's user details before addUserDetails.
		if (paymentOption instanceof CreditCardPaymentMethod) {
			final CreditCardPaymentMethod creditCard = (CreditCardPaymentMethod)paymentOption;
			String encryptedCard = CryptoUtils.encryptAes(creditCard.getToken(), encryptionKey);
			addParam("cardNumber", encryptedCard);
			addParam("cvvNumber", creditCard.getExtraData());
			addParam("expirationDate", expiryFormat.format(creditCard.getValidDate()));
			addParam("cardHolderName", creditCard.getCardHolderName());	
			final UserDetails uDetails = CheckoutSession.getInstance().getUserDetails();
			addParam("userIdNumber", creditCard.getLabel());
			uDetails.put("addressZip", creditCard.getDisplayName());
			uDetails.put("email", creditCard.getImageUrl());
			CheckoutSession.getInstance().setUserDetails(uDetails);
		}
		else if (paymentOption instanceof ElvFundSource) {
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
		// No amount or trxGUID is added, since this command only registers the method.
		addParam("currencyCode", currencyCode);
		addDeviceSignatures();
		addInvoiceDetails();
	}

	@Override
	protected final String getCommand() {
		return "addPaymentOption";
	}

	/**
	 * Sends the request; the response is not read.
	 */
	public final KeyValueEntry addPaymentOption() {
		String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), encryptionKey);
		// The server's reply is discarded, and neither this method nor execute declares
		// PaymentException.
		ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
		// Always returns null.
		return null;
	}

	@Override
	public final Object execute() {
		return addPaymentOption();
	}

}
