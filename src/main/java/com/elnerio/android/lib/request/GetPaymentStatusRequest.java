/*
 * Builds a getPaymentStatusForCarrierBilling call from the transaction GUID, user and invoice
 * details, device signatures and the session's mobile operator values, then posts it over the
 * secured channel. sendRequest loads the symmetric key saved during initialization and encrypts
 * the session's APP_KEY with it. It then maps the unwrapped reply into a KeyValueEntry: paymentId
 * becomes the key, paymentToken the value and paymentStatus the category. Any failure, checked or
 * not, reaches the caller as the original throwable.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request used to get payment status for carrier billing.
 * 
 */
public final class GetPaymentStatusRequest extends ServerRequest {

	/**
	 * Instantiates a new gets the payment status request.
	 * 
	 * @param context
	 *            the context
	 * @param trxGuid
	 *            the trx guid
	 */
	public GetPaymentStatusRequest(Context context, String trxGuid) {
		super(context);
		
		addParam("trxGUID", trxGuid);
		addUserDetails();
		addInvoiceDetails();
		addDeviceSignatures();
		
		// These pairs go straight into params rather than through addParam, so null operator
		// values and the null pinCode stay in the list instead of being filtered out.
		params.add(new BasicNameValuePair("operatorCountry", CheckoutSession.getInstance().getString("MOBILE_OPERATOR_COUNTRY")));
		params.add(new BasicNameValuePair("operatorName", CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME")));
		params.add(new BasicNameValuePair("operatorPriceLevel", CheckoutSession.getInstance().getString("MOBILE_OPERATOR_PRICE_LEVEL")));
		params.add(new BasicNameValuePair("pinCode", null));
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.request.ServerRequest#getCommand()
	 */
	@Override
	protected final String getCommand() {
		return "getPaymentStatusForCarrierBilling";
	}
	
	/**
	 * Method used to send the request and sanitize the response.
	 * 
	 * @return the key value entry
	 */
	public final KeyValueEntry sendRequest() {
		try {
			String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
			String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);			
			JSONObject json = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
			
			try {
				JSONObject contents = JsonUtil.unwrapResponse(json);				
				KeyValueEntry entry = new KeyValueEntry();				
				
				// An absent or JSON-null field leaves the matching part of the entry unset; a
				// reply with only paymentId yields an entry whose value and category stay null.
				if (!contents.isNull("paymentId")) {
					entry.setKey(contents.getString("paymentId"));
				}
				
				if (!contents.isNull("paymentToken")) {
					entry.setValue(contents.getString("paymentToken"));
				}
				
				if (!contents.isNull("paymentStatus")) {
					// An unknown status name makes valueOf throw IllegalArgumentException, which
					// leaves through the outer catch.
					entry.setCategory(PaymentStatus.valueOf(contents.getString("paymentStatus")));
				}
				
				
				return entry;
			} catch (JSONException e) {
				// JSON errors are wrapped in PaymentException; the outer catch then rethrows that
				// exception unchanged.
				throw new PaymentException(e.getMessage());
			}			
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.request.ServerRequest#execute()
	 */
	@Override
	public final Object execute() {
		return sendRequest();
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so checked exceptions leave execute
		// without a throws clause; the return type only lets callers write throw.
		throw (T) thrown;
	}
}
