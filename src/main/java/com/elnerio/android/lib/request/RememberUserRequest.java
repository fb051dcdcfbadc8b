/*
 * Sends a rememberMe call over the secured channel carrying the rememberUserDetails flag as "true"
 * or "false". The reply is ignored and sendRequest always returns null. With no try block here,
 * any unchecked exception from key loading, encryption or the post reaches the caller directly.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.ServerClient;

/**
 * Used for notifying the payment server about the need to save the user data.
 * 
 */
public final class RememberUserRequest extends ServerRequest {

	/**
	 * Instantiates a new remember user request.
	 * 
	 * @param context
	 *            the context
	 * @param remember
	 *            the remember
	 */
	public RememberUserRequest(Context context, final boolean remember) {
		super(context);
		
		addParam("rememberUserDetails", String.valueOf(remember));
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.request.ServerRequest#getCommand()
	 */
	@Override
	protected final String getCommand() {
		return "rememberMe";
	}
	
	/**
	 * Send request.
	 * 
	 * @return the void
	 */
	public final Void sendRequest() {
			// Same key handling as the other secured requests: the stored symmetric key encrypts
			// the session's APP_KEY before the post.
			String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
			String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
			ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
			return null;
	}

	/* (non-Javadoc)
	 * @see com.elnerio.android.lib.request.ServerRequest#execute()
	 */
	@Override
	public final Object execute() {
		return sendRequest();
	}
}
