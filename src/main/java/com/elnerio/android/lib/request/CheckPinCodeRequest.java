/*
 * Sends a SHA-1 hash of the PIN, never the PIN itself, with the secured checkPinCode command.
 * checkPinCode() encrypts APP_KEY using the stored symmetric key and posts. It returns true
 * without reading the response.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.ServerClient;

public final class CheckPinCodeRequest extends ServerRequest {

  public CheckPinCodeRequest(Context context, String pinCode) {
    super(context);
    // The hash is computed at construction, so params only ever hold the digest.
    addParam("pinCode", CryptoUtils.hashSha1(pinCode));
  }

  @Override
  protected String getCommand() {
    return "checkPinCode";
  }

  public Boolean checkPinCode() {
    String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName,
        "SYMMETRIC_KEY");
    String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
    ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
    return true;
  }

  @Override
  public Object execute() {
    return checkPinCode();
  }

}
