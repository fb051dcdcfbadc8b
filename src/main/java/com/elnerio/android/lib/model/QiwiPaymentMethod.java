/*
 * A Qiwi wallet fund source that holds a wallet account, cellphone number and account id on top of
 * FundSource. Its icons follow the device language: Russian picks the Russian drawables and any
 * other language picks the English ones. loadFromJson calls the superclass's loadFromJson, then
 * reads only the cellphone number from the unwrapped response; the wallet account and account id
 * arrive only through setters.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.model.enums.EWalletType;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class QiwiPaymentMethod extends FundSource {
  
  /**
   * Null until resetType or a successful loadFromJson assigns Qiwi.
   */
  private EWalletType type;
  private String walletAccount;
  private String cellphoneNumber;
  private String accountId;
  
  @Override
  public String getName() {
    return "Qiwi";
  }
  
  @Override
  public String getSubtitle() {
    return "Qiwi";
  }
  
  @Override
  public int getSmallIconRes() {
    // The default locale is read on every call, so a language change shows up on the next icon
    // lookup.
    String lang = Locale.getDefault().getLanguage();
    if (lang.equals("ru")) {
      return R.drawable.zooz_qiwi_ru_s;
    } else {
      return R.drawable.zooz_qiwi_en_s;
    }
  }

  @Override
  public int getLargeIconRes() {
    String lang = Locale.getDefault().getLanguage();
    if (lang.equals("ru")) {
      return R.drawable.zooz_qiwi_ru_l;
    } else {
      return R.drawable.zooz_qiwi_en_l;
    }
  }
  
  public String getCellphoneNumber() {
    return cellphoneNumber;
  }

  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }
  
  public String getWalletAccount() {
    return walletAccount;
  }
  
  public void setWalletAccount(String walletAccount) {
    this.walletAccount = walletAccount;
  }
  
  public void setCellphoneNumber(String cellphoneNumber) {
    this.cellphoneNumber = cellphoneNumber;
  }

  @Override
  public EWalletType getType() {
    return type;
  }
  
  @Override
  public void resetType() {
    type = EWalletType.Qiwi;
  }

  @Override
  public void loadFromJson(JSONObject json) {
    super.loadFromJson(json);
    try {
      JSONObject qiwiJson = JsonUtil.unwrapResponse(json);
      if (!qiwiJson.isNull("cellphoneNumber")) {
        cellphoneNumber = qiwiJson.getString("cellphoneNumber");
      }
      // Reached only if parsing succeeds, so a JSONException leaves the type unchanged.
      type = EWalletType.Qiwi;
    } catch (JSONException e) {
      // The JSONException reaches callers as an unchecked PaymentException with only its message,
      // and a cellphone number already read stays set.
      throw new PaymentException(e.getMessage());
    }    
  }
}
