/*
 * Registers a new card or bank-account fund source and charges it in one unsecured
 * addUserAndPaymentOptionAndPay call. The constructor fills params from the fund source, the
 * session's user details, the amount, the currency, the transaction GUID, invoice details and
 * device signatures. execute() delegates to pay(), which posts those params and saves any returned
 * symmetricKey for later secured requests. It then copies paymentId, paymentToken and
 * paymentStatus onto a KeyValueEntry.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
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

public final class AddUserAndPaymentOptionPayRequest extends ServerRequest {

	/**
	 * Formats the card's valid date as a two-digit month, a dash and a two-digit year.
	 * SimpleDateFormat is not thread-safe, and this instance belongs to a single request.
	 */
	protected final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-yy");

	public AddUserAndPaymentOptionPayRequest(Context context, FundSource fundSource, double amount,
			String currencyCode ,String trxGUID ) {
		super(context);
		if (fundSource instanceof CreditCardPaymentMethod) {
			CreditCardPaymentMethod cc = (CreditCardPaymentMethod) fundSource;

			addParam("cardNumber", cc.getToken());
			addParam("cvvNumber", cc.getExtraData());
			addParam("expirationDate", dateFormat.format(cc.getValidDate()));
			addParam("cardHolderName", cc.getCardHolderName());

			// The card's label is sent as userIdNumber, and its display name and image URL are
			// written into the session's user details as addressZip and email. They are stored
			// back into the session before addUserDetails() runs below.
			UserDetails userDetails = CheckoutSession.getInstance().getUserDetails();
			addParam("userIdNumber", cc.getLabel());
			userDetails.put("addressZip", cc.getDisplayName());
			userDetails.put("email", cc.getImageUrl());

			CheckoutSession.getInstance().setUserDetails(userDetails);

		} else if (fundSource instanceof ElvFundSource) {
			ElvFundSource ec = (ElvFundSource) fundSource;
			addParam("bankAccountHolder", ec.getAccountHolder());
			addParam("bankAccountNumber", ec.getAccountNumber());
			addParam("bankCountry", ec.getBankCountry());
			addParam("bankNumber", ec.getBankNumber());
			addParam("paymentOption", ec.getSubtitle());
			addParam("bankType", ec.getType().name());
		}

		addUserDetails();
		// The amount goes out as Java's decimal string for a double, so 10.0 is sent as "10.0" and
		// 9.5 as "9.5".
		addParam("amount", String.valueOf(amount));
		addParam("currencyCode", currencyCode);
		addParam("trxGUID", trxGUID);
		addInvoiceDetails();
		addDeviceSignatures();
	}

	@Override
	protected String getCommand() {
		return "addUserAndPaymentOptionAndPay";
	}

	public KeyValueEntry pay() {
		JSONObject resp = ServerClient.getInstance().postUnsecured(params);
		KeyValueEntry result = new KeyValueEntry();
		try {
			JSONObject root = JsonUtil.unwrapResponse(resp);
			// When present, the returned symmetricKey overwrites the stored SYMMETRIC_KEY. Secured
			// requests later load that value to encrypt APP_KEY.
			if (!root.isNull("symmetricKey")) {
				String symetricKeyStr = root.getString("symmetricKey");
				DeviceSignature.saveProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY",
						symetricKeyStr);
			}
			if (!root.isNull("paymentId")) {
				result.setKey(root.getString("paymentId"));
			}
			if (!root.isNull("paymentToken")) {
				result.setValue(root.getString("paymentToken"));
			}
			// Enum.valueOf throws IllegalArgumentException for an unknown status name. Only a
			// JSONException is turned into a PaymentException here.
			if (!root.isNull("paymentStatus")) {
				result.setCategory(PaymentStatus.valueOf(root.getString("paymentStatus")));
			}
		} catch (JSONException e) {
			throw new PaymentException(e.getMessage());
		}
		return result;
	}

	@Override
	public Object execute() {
		return pay();
	}

}
