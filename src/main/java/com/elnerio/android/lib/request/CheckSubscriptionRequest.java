/*
 * Asks the server for the current status of the session's subscription and stores it. The
 * constructor reads the subscription id from CheckoutSession, so a subscription must already be
 * set. check() posts securely with APP_KEY encrypted using the stored symmetric key, then copies
 * any subscriptionStatus onto the session's subscription.
 */
package com.elnerio.android.lib.request;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.CryptoUtils;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ServerClient;
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.model.enums.SubscriptionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckSubscriptionRequest extends ServerRequest {

  public CheckSubscriptionRequest(Context context) {
    super(context);
    addParam("subscriptionID", CheckoutSession.getInstance().getSubscription().getSubscriptionId());
    addUserDetails();
    addInvoiceDetails();
    addDeviceSignatures();
  }

  @Override
  protected String getCommand() {
    return "checkSubscription";
  }

  private Boolean check() {
    String symmetricKey = DeviceSignature.loadProperty(context, DeviceSignature.keyStoreName,
        "SYMMETRIC_KEY");
    String encryptedKey = CryptoUtils.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), symmetricKey);
    JSONObject resp = ServerClient.getInstance().postSecured(params, encryptedKey, deviceId);
    try {
      JSONObject root = JsonUtil.unwrapResponse(resp);
      // A missing subscriptionStatus leaves the stored subscription as it was. An unrecognized
      // name throws IllegalArgumentException from valueOf rather than PaymentException.
      if (!root.isNull("subscriptionStatus")) {
        ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();
        subscription.setSubscriptionStatus(SubscriptionStatus.valueOf(root.getString("subscriptionStatus")));
        CheckoutSession.getInstance().setSubscription(subscription);
      }
    } catch (JSONException e) {
      throw new PaymentException(e.getMessage());
    }
    // True only means the call and parsing finished without an exception; the new status is read
    // from the session subscription.
    return true;
  }

  @Override
  public Object execute() {
    return check();
  }

}
