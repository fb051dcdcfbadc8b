/*
 * Sends the addPinCodeToDevice command carrying the given pin code, posted secured with the app
 * key encrypted under the symmetric key stored at send time; execute always returns null.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.ServerClient;

/**
 * The Class PinCodeRequest.
 */
public final class PinCodeRequest extends ServerRequest {

	/**
	 * Instantiates a new pin code request.
	 *
	 * @param context the context
	 * @param pinCode the pin code
	 */
	public PinCodeRequest(Context context, String pinCode) {
		super(context);
		addParam("pinCode", pinCode);
	}

	@Override
	protected final String getCommand() {
		return "addPinCodeToDevice";
	}

	@Override
	public final Object execute() {
		final String secureKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName, "SYMMETRIC_KEY");
		String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), secureKey);
		ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
		return null;
	}

}
