/*
 * Maps an attribute name to its length limit, and "userExtra" is the only name that has one.
 */
package com.elnerio.android.lib.model;

/**
 * Longest value kept for a user attribute. Only the additional details have one: 200 characters,
 * as for the invoice's additional details.
 */
public final class AttributeLimit {

  private int maxLength;

  private AttributeLimit(int maxLength) {
    this.maxLength = maxLength;
  }

  /**
   * Returns null for an attribute without a limit.
   */
  public static AttributeLimit forAttribute(String attributeName) {
    // The comparison is exact and accepts null: "userExtra" gives a new limit of 200 on each call,
    // while "UserExtra" or a null name gives null.
    return "userExtra".equals(attributeName) ? new AttributeLimit(200) : null;
  }

  public int getMaxLength() {
    return maxLength;
  }
}
