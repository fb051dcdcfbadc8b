/*
 * Base for every server call: it holds the name-value parameter list, the context and the device
 * id. The constructor seeds the list with the version, language, command and udid before a
 * subclass adds its own pairs. Subclasses supply getCommand and execute. They add pairs through
 * addParam or through the helpers that copy device signatures, invoice details and user attributes
 * from the session.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.model.ZooZInvoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Base super class for creating server requests.
 * 
 */
public abstract class ServerRequest {
	
	/** The params. */
	protected List params;
	
	/** The context. */
	protected Context context;
	
	/** The device id. */
	protected String deviceId;
		
	/**
	 * Instantiates a new server request.
	 * 
	 * @param context
	 *            the context
	 */
	protected ServerRequest(Context context) {
		this(context, null);
	}
	
	/**
	 * Instantiates a new server request.
	 * 
	 * @param context
	 *            the context
	 * @param lang
	 *            the language, or null for the default locale's language
	 */
	protected ServerRequest(Context context, String lang) {
		// getCommand is called in this constructor before any subclass field is assigned, so
		// implementations must return a constant, as all the subclasses here do.
		this.context = context;
		params = new ArrayList();
		addParam("v", "1.5.2");
		if (lang == null) {
			lang = Locale.getDefault().getLanguage();
		}
		
		// Java's Locale reports Hebrew as the legacy code "iw"; it is rewritten to "he" before
		// being sent.
		if (lang.equals("iw")) {
			lang = "he";
		}		
		addParam("lang", lang);
		addParam("cmd", getCommand());
		// The udid is also kept in deviceId because the secured requests pass it to postSecured.
		deviceId = CheckoutSession.getInstance().getUdid(context);
		addParam("udid", deviceId);
	}
	
	/**
	 * Gets the command.
	 * 
	 * @return the command
	 */
	protected abstract String getCommand();
		
	/**
	 * Execute.
	 * 
	 * @return the object
	 */
	public abstract Object execute();	
	
	/**
	 * Adds the param.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	protected final void addParam(String key, String value) {
		// A pair is dropped when MoneyFormat.isEmpty reports its key or value empty; code that
		// calls params.add directly bypasses this filter.
		if (!(MoneyFormat.isEmpty(key) || MoneyFormat.isEmpty(value))) {
			params.add(new BasicNameValuePair(key, value));
		}
	}
	
	/**
	 * Adds the device signatures.
	 */
	protected final void addDeviceSignatures() {
		// The deviceSignature key is repeated once per returned value.
		for (String signature : DeviceSignature.getDeviceInfo(context)) {
			addParam("deviceSignature", signature);
		}
	}
	
	/**
	 * Adds the invoice details.
	 */
	protected final void addInvoiceDetails() {
		ZooZInvoice invoice = CheckoutSession.getInstance().getInvoice();
		
		// With no invoice nothing is added; empty invoice fields are dropped one by one by
		// addParam.
		if (invoice != null) {
			addParam("invoiceNumber", invoice.getInvoiceNumber());
			addParam("invoiceDetails", invoice.getInvoiceItemsString());
			addParam("invoiceAdditionalDetails", invoice.getInvoiceAdditionalDetails());
		}		
	}
	
	/**
	 * Adds the user details.
	 */
	protected final void addUserDetails() {
		UserDetails user = CheckoutSession.getInstance().getUserDetails();
		
		if (user != null && user.getAttributes() !=null) {
			for (String key : user.getAttributes().keySet()) {
				addParam(key, user.getAttributes().get(key));
				// The email attribute is also sent under "name", so attributes {email: x} yield
				// email=x and name=x; the pairs follow the map's key iteration order.
				if ("email".equals(key)) {
					addParam("name", user.getAttributes().get(key));
				}
			}
		}		
	}
}
