/*
 * Extends KeyValueEntry with a redirect page; setStatus stores the status as the inherited
 * category, which is where getCategory reads it.
 */
package com.elnerio.android.lib.request;

import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.enums.PaymentStatus;

/**
 * Result of a Qiwi payment: the page the wallet pays on, which is also the wallet account.
 */
public final class PaymentRequest extends KeyValueEntry {

  private String url;

  public String getRedirectUrl() {
    return url;
  }

  public void setRedirectUrl(String url) {
    this.url = url;
  }

  public void setStatus(PaymentStatus status) {
    setCategory(status);
  }
}
