// Stands for PayPal's payment library (com.paypal.android.MEP): the members this project calls.
package com.paypal.android.MEP;

/**
 * What the payer is asked to preapprove: the merchant and the currency of later payments.
 */
public final class PayPalPreapproval {

    private String currencyType;
    private String merchantName;

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
