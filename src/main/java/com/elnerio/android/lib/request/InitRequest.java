/*
 * Performs the secured init call for a device that already holds a symmetric key, sending the
 * session's mobile operator values and currency code. sendRequest encrypts the session's APP_KEY
 * with the stored symmetric key and posts the request. It copies each section of the unwrapped
 * reply into the session: pin requirement, point-of-sale configuration, account, user details,
 * system variables and the fund source list. It returns whether a fundSources section was present.
 * Exceptions, checked or not, leave through sneakyThrow unchanged.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.AccountDetails;
import com.elnerio.android.lib.model.CreditCardFundSource;
import com.elnerio.android.lib.model.DwollaFundSource;
import com.elnerio.android.lib.model.ElvFundSource;
import com.elnerio.android.lib.model.ExtraValues;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.elnerio.android.lib.model.KlarnaFundSource;
import com.elnerio.android.lib.model.PayPalPaymentMethod;
import com.elnerio.android.lib.model.PosConfiguration;
import com.elnerio.android.lib.model.QiwiPaymentMethod;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.model.enums.EWalletType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for initializing the application.
 *
 */
public final class InitRequest extends ServerRequest {

	/**
	 * Instantiates a new inits the request.
	 * 
	 * @param context
	 *            the context
	 */
	public InitRequest(Context context) {
		super(context);
		// Added directly to params, so null session values are still sent.
		params.add(new BasicNameValuePair("operatorCountry", CheckoutSession.getInstance().getString("MOBILE_OPERATOR_COUNTRY")));
		params.add(new BasicNameValuePair("operatorName", CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME")));
		params.add(new BasicNameValuePair("operatorPriceLevel", CheckoutSession.getInstance().getString("MOBILE_OPERATOR_PRICE_LEVEL")));
        params.add(new BasicNameValuePair("currencyCode", CheckoutSession.getInstance().getString("CURRENCY_CODE")));
        
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.request.ServerRequest#getCommand()
	 */
	@Override
	protected final String getCommand() {
		return "init";
	}
	
	/**
	 * Sends the request and sanitizes the response.
	 *  
	 * @return whether fund sources were received
	 */
	private Boolean sendRequest() {
		try {
			String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
			String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
			// The flag is cleared before the post, so it stays false even if the call below
			// throws.
			CheckoutSession.getInstance().put("IS_FIRST_TIME", Boolean.valueOf(false));
			JSONObject json = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);						
			
			try {
				JSONObject contents = JsonUtil.unwrapResponse(json);
				boolean fundSourcesReceived = false;				
				
				if (!contents.isNull("isPinCodeRequired")) {
					boolean pinRequired = contents.getBoolean("isPinCodeRequired"); 
					CheckoutSession.getInstance().put("IS_PIN_REQUIRED", Boolean.valueOf(pinRequired));
				}
				
				if (!contents.isNull("pointOfSales")) {
					PosConfiguration info = new PosConfiguration(context);
					info.loadFromJson((JSONObject) contents.get("pointOfSales"));
                    CheckoutSession.getInstance().setPosConfiguration(info);
				}
				
				if (!contents.isNull("account")) {
					AccountDetails acc = new AccountDetails();
					acc.loadFromJson((JSONObject) contents.get("account"));					
					CheckoutSession.getInstance().setCustomer(acc);
				}
				
				if (!contents.isNull("userDetails")) {
					JSONObject user = contents.getJSONObject("userDetails");
					// Reply fields are loaded onto the session's existing user details, so values
					// the reply omits may be kept; a new object is made only when the session has
					// none.
					UserDetails info = CheckoutSession.getInstance().getUserDetails();
					if (info == null) {
						info = new UserDetails(context);
					}
					
					info.loadFromJson(user);
					CheckoutSession.getInstance().setUserDetails(info);
				}
				
				if (!contents.isNull("systemVariables")) {
					JSONObject extra = contents.getJSONObject("systemVariables");
					ExtraValues info = new ExtraValues();
					info.loadFromJson(extra);
                    CheckoutSession.getInstance().setSystemVariables(info);
				}		    
				
				// A present but empty array still counts as received, and an empty list is stored.
				if (!contents.isNull("fundSources")) {
					CheckoutSession.getInstance().put("IS_FIRST_TIME", Boolean.valueOf(false));
					fundSourcesReceived = true;
					JSONArray array = (JSONArray) contents.get("fundSources");
					
					List<FundSource> methods = new ArrayList(array.length());
					ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
					
					for (int i = 0; i < array.length(); i++) {
						JSONObject current = array.getJSONObject(i);
						FundSource source = null;
						
						try {
							// A missing fundSourceType makes getString throw JSONException, which
							// aborts the whole request as a PaymentException instead of skipping
							// the entry.
							EWalletType type = EWalletType.valueOf(current.getString("fundSourceType"));
							switch (type) {
							case CreditCard:
								source = new CreditCardFundSource();
								break;
							case PayPal:
								source = new PayPalPaymentMethod();
								break;
							case Klarna:
								source = new KlarnaFundSource();
								break;
							case Qiwi:
								source = new QiwiPaymentMethod();
								break;
							case Dwolla:
								source = new DwollaFundSource();
								break;
							default:
								// EWalletType values without a case above, ELV included, are
								// skipped here.
								continue;						
							}
						} catch (IllegalArgumentException e) {
							// Type names that are not EWalletType constants reach this point; such
							// an entry is kept only when its subtype equals ELV's name.
							String subType = current.optString("subtype");							
							if (EWalletType.ELV.name().equals(subType)) {
								source = new ElvFundSource();
							}
						}
						// unsupported fund source type
						if (source == null) {
							continue;
						}
						source.setStatus(FundSourceStatus.APPROVED);
						source.loadFromJson(array.getJSONObject(i));
						
						boolean isSubSupported = false;
						
						if (!current.isNull("isSubscriptionSupported")) {
							isSubSupported = current.getBoolean("isSubscriptionSupported");
						}						
						
						// With a subscription in the session, only entries flagged
						// isSubscriptionSupported are kept. Example: entries of type CreditCard,
						// an unknown type with subtype ELV, and an unknown type with another
						// subtype give two sources. If a subscription exists and only the first
						// entry is flagged, one remains.
						if (subscription == null || isSubSupported) {
							methods.add(source);
						}
						
					}								
					
					// In kiosk mode the parsed list is not stored and REMEMBER_USER_DETAILS is
					// left alone, yet the method still returns true.
					if (!CheckoutSession.getInstance().getBoolean("KIOSK_MODE")) {
						CheckoutSession.getInstance().put("REMEMBER_USER_DETAILS", Boolean.valueOf(true));
										
						CheckoutSession.getInstance().setFundSources(methods);						
					}
				}				
								
								
				return fundSourcesReceived;
			} catch (JSONException e) {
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
		// T is inferred as RuntimeException where this is called, so checked exceptions pass out
		// of execute undeclared and unwrapped.
		throw (T) thrown;
	}
}
