/*
 * A PayPal fund source that adds a preapproval key and an account email to FundSource.
 * loadFromJson calls the superclass's loadFromJson first, then takes the two PayPal fields from
 * the unwrapped response, keeping any earlier value when a field is absent or null. The name,
 * subtitle and icons are fixed.
 */
package com.elnerio.android.lib.model;

import android.text.TextUtils;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.model.enums.EWalletType;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayPalPaymentMethod extends FundSource {
  
  /**
   * Starts as PayPal, so getType is non-null even before resetType or loadFromJson runs.
   */
  private EWalletType type = EWalletType.PayPal;
  private String preapprovalKey;
  private String accountEmail;
  
  public void setPreapprovalKey(String preapprovalKey) {
    this.preapprovalKey = preapprovalKey;
  }
  
  public void setAccountEmail(String accountEmail) {
    this.accountEmail = accountEmail;
  }
  
  @Override
  public String getName() {
    return "PayPal";
  }
  
  @Override
  public String getSubtitle() {
    return "";
  }
  
  @Override
  public int getSmallIconRes() {
    return R.drawable.zooz_cards_paypal_s;
  }

  @Override
  public int getLargeIconRes() {
    return R.drawable.zooz_cards_paypal_l;
  }

  public String getAccountEmail() {
    return accountEmail;
  }

  @Override
  public EWalletType getType() {
    return type;
  }
  
  @Override
  public void resetType() {
    type = EWalletType.PayPal;
  }

  @Override
  public void loadFromJson(JSONObject json) {
    super.loadFromJson(json);
    try {
      JSONObject payPalJson = JsonUtil.unwrapResponse(json);
      if (!payPalJson.isNull("preapprovalKey")) {
        preapprovalKey = payPalJson.getString("preapprovalKey");
      }
      if (!payPalJson.isNull("accountEmail")) {
        accountEmail = payPalJson.getString("accountEmail");
      }
      type = EWalletType.PayPal;
    } catch (JSONException e) {
      // Any JSONException becomes an unchecked PaymentException carrying only its message; fields
      // assigned before the failure stay set.
      throw new PaymentException(e.getMessage());
    }    
  }
  
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof PayPalPaymentMethod)) {
      return false;
    }
    PayPalPaymentMethod otherPP = (PayPalPaymentMethod)other;
    // Both must match, and TextUtils.equals lets two null preapproval keys match.
    if (TextUtils.equals(otherPP.preapprovalKey, preapprovalKey) && otherPP.getFundSourceId() == getFundSourceId()) {
      return true;
    }
    return false;
  }
}
