/*
 * Mutable holder pairing a string key and value with a PaymentStatus category; it has only getters
 * and setters, and every field stays null until set.
 */
package com.elnerio.android.lib.model;

import com.elnerio.android.lib.model.enums.PaymentStatus;

public class KeyValueEntry {

  private String key;
  private String value;
  private PaymentStatus category;
  
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String string) {
    this.value = string;
  }

  public PaymentStatus getCategory() {
    return category;
  }

  public void setCategory(PaymentStatus category) {
    this.category = category;
  }
}
