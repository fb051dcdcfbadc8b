/*
 * Holds the data for one payment type row: an icon resource id, a shown name and a screen code,
 * each set once in the constructor.
 */
package com.elnerio.android.lib.model;

/**
 * One row of the payment type list. The id is the screen code the row opens (0 is PayPal, which
 * opens PayPal's own screen instead).
 */
public final class PaymentChoice {

  private int iconRes;
  private String name;
  private int id;

  public PaymentChoice(int iconRes, String name, int id) {
    this.iconRes = iconRes;
    this.name = name;
    this.id = id;
  }

  public int getIconRes() {
    return iconRes;
  }

  public String getName() {
    return name;
  }

  public int getId() {
    return id;
  }
}
