package com.elnerio.android.lib.request;

import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.enums.PaymentStatus;

/**
 * Result of a Qiwi payment: the page the wallet pays on. The redirect URL and the wallet account
 * are the same value.
 */
public final class PaymentRequest extends KeyValueEntry {

  private String url;

  public String getUrl() {
    return url;
  }

  public void setRedirectUrl(String url) {
    this.url = url;
  }

  public String getWalletAccount() {
    return url;
  }

  public void setWalletAccount(String walletAccount) {
    this.url = walletAccount;
  }

  public void setStatus(PaymentStatus status) {
    setCategory(status);
  }
}
