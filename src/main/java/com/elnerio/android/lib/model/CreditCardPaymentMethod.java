/*
 * Represents a saved credit card that adds a token, label, display name, image URL, cardholder
 * name and extra data to CreditCardFundSource. Identity rests on the token alone: equals and
 * hashCode ignore every other field, so two instances with the same token count as one card in
 * sets and maps.
 */
package com.elnerio.android.lib.model;

import android.text.TextUtils;

import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.model.enums.EWalletType;

public final class CreditCardPaymentMethod extends CreditCardFundSource {
  
  private String token;
  private String extraData;
  private String label;
  private String displayName;
  private String imageUrl;
  private EWalletType type;
  private String cardHolderName;

  public String getToken() {
    return token;
  }
  public void setToken(String token) {
    this.token = token;
  }
  
  @Override
  public String getExtraData() {
    return extraData;
  }
  
  @Override
  public void setExtraData(String extraData) {
    this.extraData = extraData;
  }

  public String getLabel() {
    return label;
  }
  public void setLabel(String label) {
    this.label = label;
  }
  public String getDisplayName() {
    return displayName;
  }
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
  public String getImageUrl() {
    return imageUrl;
  }
  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }
  
  @Override
  public EWalletType getType() {
    // Null until resetType runs, because only resetType assigns type.
    return type;
  }
  
  @Override
  public void resetType() {
    type = EWalletType.CreditCard;
  }
  
  @Override
  public String getCardHolderName() {
    return cardHolderName;
  }

  @Override
  public void setCardHolderName(String cardHolderName) {
    this.cardHolderName = cardHolderName;
  }
  
  @Override
  public int hashCode() {
    // Every token that MoneyFormat.isEmpty reports as empty hashes to 0, and equal tokens always
    // give equal hashes, so objects that are equal under equals also hash alike.
    if (MoneyFormat.isEmpty(token)) {
      return 0;
    }
    return token.hashCode();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CreditCardPaymentMethod)) {
      return false;
    }
    CreditCardPaymentMethod other = (CreditCardPaymentMethod)obj;
    // TextUtils.equals counts two null tokens as equal, so two cards that both lack a token
    // compare equal.
    return TextUtils.equals(other.token, this.token);
  }
}
