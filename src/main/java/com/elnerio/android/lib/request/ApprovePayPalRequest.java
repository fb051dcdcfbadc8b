/*
 * Sends the secured approvePayPal command for one fund source id. approve() loads the stored
 * SYMMETRIC_KEY and passes it, with the session's APP_KEY, to CryptoUtils.encryptAes, then posts
 * with that result and the device id. The response is ignored and null is returned, so a symmetric
 * key must already have been saved by an earlier unsecured request.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.KeyValueEntry;

public final class ApprovePayPalRequest extends ServerRequest {

  public ApprovePayPalRequest(Context context, int fundSourceId) {
    super(context);
    addParam("fundSourceId", String.valueOf(fundSourceId));
  }

  @Override
  protected String getCommand() {
    return "approvePayPal";
  }

  public KeyValueEntry approve() {
    String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName,
        "SYMMETRIC_KEY");
    String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
    ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
    return null;
  }

  @Override
  public Object execute() {
    return approve();
  }
}
