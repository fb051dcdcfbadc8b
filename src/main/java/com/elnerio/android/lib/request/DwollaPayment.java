/*
 * Extends KeyValueEntry with a Dwolla checkout id, which stays null until setCheckoutId is called.
 */
package com.elnerio.android.lib.request;

import com.elnerio.android.lib.model.KeyValueEntry;

/**
 * Result of a Dwolla payment: the id of Dwolla's checkout page.
 */
public final class DwollaPayment extends KeyValueEntry {

  private String checkoutId;

  public String getCheckoutId() {
    return checkoutId;
  }

  public void setCheckoutId(String checkoutId) {
    this.checkoutId = checkoutId;
  }
}
