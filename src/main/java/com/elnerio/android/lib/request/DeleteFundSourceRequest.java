/*
 * Deletes a stored fund source by id through the secured deleteFundSource command. execute() does
 * the work itself: it encrypts APP_KEY using the stored symmetric key, posts with the device id,
 * ignores the response and always returns null.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.ServerClient;

public final class DeleteFundSourceRequest extends ServerRequest {

  public DeleteFundSourceRequest(Context context, int fundSourceId) {
    super(context);
    // The int id is sent as its decimal string, so 42 becomes "42".
    addParam("fundSourceId", String.valueOf(fundSourceId));
  }

  @Override
  protected String getCommand() {
    return "deleteFundSource";
  }

  @Override
  public Object execute() {
    String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName,
        "SYMMETRIC_KEY");
    String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
    ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
    return null;
  }
}
