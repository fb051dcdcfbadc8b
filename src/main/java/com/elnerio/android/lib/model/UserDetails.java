/*
 * Collects user attributes, such as names, phone, email, billing and shipping address parts and
 * extra data, into one string map keyed by names like "billing.city". The Bundle constructor
 * copies these from extras through putFromExtras. That method trims values to AttributeLimit
 * lengths, drops non-numeric phone numbers or country codes and invalid emails, and falls back to
 * the device's Google account or line number for email and phone. loadFromJson then adds server
 * values only for attributes still missing, so values already present are never replaced.
 * getAttributes hands out the live map.
 */
package com.elnerio.android.lib.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.cardsupport.EmailValidator;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.PaymentException;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserDetails implements Serializable {

  /**
   * The only store; getAttributes returns this same map, so changes made by callers land here.
   */
  private Map<String, String> attributes = new HashMap<String, String>();
  protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Null for the Context-only constructor; putFromExtras reads it without a null check and is
   * called only from the Bundle constructor.
   */
  private Bundle extras = null;
  private Context context;
  
  public UserDetails(Context context) {
    this.context = context;
  }
  
  public UserDetails(Bundle extras, Context context) {
    this(context);
    this.extras = extras;
    // The order of these calls matters: an extra that is present and valid overwrites what an
    // earlier key stored for the same attribute, so later keys win. For example, with both
    // FIRST_NAME_ATTRIBUTE and ZOOZ_USER_FIRST_NAME set, firstName ends up holding the ZOOZ value.
    // A Google account name stored when EMAIL_ADDRESS_ATTRIBUTE is missing is replaced by any
    // later valid email extra, while an invalid later email is dropped and the earlier value kept.
    putFromExtras("com.elnerio.android.lib.USER_EXTRA_ATTRIBUTE", "userExtra");
    
    putFromExtras("com.elnerio.android.lib.BILLING_ADDRESS_COUNTRY_ATTRIBUTE", "billing.country");
    putFromExtras("com.elnerio.android.lib.BILLING_ADDRESS_STATE_ATTRIBUTE", "billing.state");
    putFromExtras("com.elnerio.android.lib.BILLING_ADDRESS_CITY_ATTRIBUTE", "billing.city");
    putFromExtras("com.elnerio.android.lib.BILLING_ADDRESS_STREET_ATTRIBUTE", "billing.street");
    putFromExtras("com.elnerio.android.lib.BILLING_ADDRESS_ZIP_ATTRIBUTE", "billing.zip");
    
    putFromExtras("com.elnerio.android.lib.SHIPPING_ADDRESS_COUNTRY_ATTRIBUTE", "shipping.country");
    putFromExtras("com.elnerio.android.lib.SHIPPING_ADDRESS_STATE_ATTRIBUTE", "shipping.state");
    putFromExtras("com.elnerio.android.lib.SHIPPING_ADDRESS_CITY_ATTRIBUTE", "shipping.city");
    putFromExtras("com.elnerio.android.lib.SHIPPING_ADDRESS_STREET_ATTRIBUTE", "shipping.street");
    putFromExtras("com.elnerio.android.lib.SHIPPING_ADDRESS_ZIP_ATTRIBUTE", "shipping.zip");
    
    putFromExtras("com.elnerio.android.lib.FIRST_NAME_ATTRIBUTE", "firstName");
    putFromExtras("com.elnerio.android.lib.LAST_NAME_ATTRIBUTE", "lastName");
    putFromExtras("com.elnerio.android.lib.PHONE_NUMBER_ATTRIBUTE", "phoneNumber");
    putFromExtras("com.elnerio.android.lib.EMAIL_ADDRESS_ATTRIBUTE", "email");
    putFromExtras("com.elnerio.android.lib.ADDRESS_ZIP_ATTRIBUTE", "addressZip");

    // Keys without the _ATTRIBUTE suffix feed the same attribute names and override the values
    // above when present.
    putFromExtras("com.elnerio.android.lib.USER_EXTRA", "userExtra");
    
    // These address keys name no billing or shipping side and are stored as shipping attributes.
    putFromExtras("com.elnerio.android.lib.ADDRESS_COUNTRY", "shipping.country");
    putFromExtras("com.elnerio.android.lib.ADDRESS_STATE", "shipping.state");
    putFromExtras("com.elnerio.android.lib.ADDRESS_CITY", "shipping.city");
    putFromExtras("com.elnerio.android.lib.ADDRESS_STREET", "shipping.street");
    
    putFromExtras("com.elnerio.android.lib.FIRST_NAME", "firstName");
    putFromExtras("com.elnerio.android.lib.LAST_NAME", "lastName");
    putFromExtras("com.elnerio.android.lib.COUNTRY_CODE", "countryCode");
    putFromExtras("com.elnerio.android.lib.PHONE_NUMBER", "phoneNumber");
    putFromExtras("com.elnerio.android.lib.EMAIL_ADDRESS", "email");
    putFromExtras("com.elnerio.android.lib.ADDRESS_ZIP", "addressZip");
    
    // ZOOZ_-prefixed extras params
    putFromExtras("com.elnerio.android.lib.ZOOZ_USER_ADDITIONAL_DETAILS", "userExtra");

    // The billing and shipping country and zip code keys here, and the country code keys further
    // down, use the com.elnerio.android prefix without lib, so the extra must be named exactly
    // that way.
    putFromExtras("com.elnerio.android.ZOOZ_ADDRESS_BILLING_COUNTRY", "billing.country");
    putFromExtras("com.elnerio.android.ZOOZ_ADDRESS_SHIPPING_COUNTRY", "shipping.country");

    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STATE", "billing.state");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_STATE", "shipping.state");

    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_CITY", "billing.city");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_CITY", "shipping.city");

    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STREET", "billing.street");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_STREET", "shipping.street");

    putFromExtras("com.elnerio.android.ZOOZ_ADDRESS_BILLING_ZIP_CODE", "billing.zip");
    putFromExtras("com.elnerio.android.ZOOZ_ADDRESS_SHIPPING_ZIP_CODE", "shipping.zip");

    putFromExtras("com.elnerio.android.lib.ZOOZ_USER_FIRST_NAME", "firstName");
    putFromExtras("com.elnerio.android.lib.ZOOZ_USER_LAST_NAME", "lastName");

    putFromExtras("com.elnerio.android.lib.ZOOZ_USER_PHONE_COUNTRY_CODE", "countryCode");
    putFromExtras("com.elnerio.android.lib.ZOOZ_USER_PHONE_NUMBER", "phoneNumber");

    putFromExtras("com.elnerio.android.lib.ZOOZ_USER_EMAIL", "email");
    
    // Billing user details
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_FIRST_NAME_ATTRIBUTE", "billing.first.name");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_LAST_NAME_ATTRIBUTE", "billing.last.name");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_PHONE_COUNTRY_CODE_ATTRIBUTE", "billing.phone.country.code");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_PHONE_NUMBER_ATTRIBUTE", "billing.phone.number");

    // Shipping user details
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_FIRST_NAME_ATTRIBUTE", "shipping.first.name");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_LAST_NAME_ATTRIBUTE", "shipping.last.name");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_PHONE_COUNTRY_CODE_ATTRIBUTE", "shipping.phone.country.code");
    putFromExtras("com.elnerio.android.lib.ZOOZ_ADDRESS_SHIPPING_PHONE_NUMBER_ATTRIBUTE", "shipping.phone.number");

    // Country codes for billing and shipping
    putFromExtras("com.elnerio.android.ZOOZ_ADDRESS_BILLING_COUNTRY_CODE", "billing.country.code");
    putFromExtras("com.elnerio.android.ZOOZ_ADDRESS_SHIPPING_COUNTRY_CODE", "shipping.country.code");
  }

  /**
   * Returns true only when every character is a digit. The empty string passes because the loop
   * never runs, while "+44" or a number with spaces fails. Character.isDigit also accepts digits
   * from non-Latin scripts.
   */
  private static boolean isNumeric(String str)
  {
    for (int i = 0; i < str.length(); i++)
    {
      if (!Character.isDigit(str.charAt(i)))
        return false;
    }
    return true;
  }
  
  private void putFromExtras(String extraKey, String jsAttrName) {
    // Bundle.getString yields null both for an absent key and for a non-String value, and either
    // case goes to the fallback branch.
    String extr = extras.getString(extraKey);
    if (extr != null) {
      // A null limit means no trimming. With a limit of 10, a 12-character value keeps its first
      // 10 characters and an error is logged.
      AttributeLimit maxSize = AttributeLimit.forAttribute(jsAttrName);
      if (maxSize != null) {
        int maxLength = maxSize.getMaxLength();
        if (extr.length() > maxLength) {
          extr = extr.substring(0, maxLength);
          // The log names the extra key and the limit but not the value.
          Log.e("User Details", "Extra param " + extraKey + " exceeds " + maxLength + " characters.");
        }
      }
      // This check runs after trimming, so it tests the trimmed value; a rejected value returns
      // without touching the map, leaving whatever an earlier key stored.
      if ((jsAttrName.equals("countryCode") || jsAttrName.equals("phoneNumber")) && !isNumeric(extr)) {
        return;
      }
      if (jsAttrName.equals("email")) {
        EmailValidator validator = new EmailValidator();
        // Only the lowercased copy is validated; the stored value keeps its original case.
        if (!validator.isValid(extr.toLowerCase())) {
          return;
        }
      }
      attributes.put(jsAttrName, extr);
    } else {
      // With no email extra and none stored from another key, the first Google account name is
      // used. A SecurityException from missing permission is ignored.
      if (jsAttrName.equals("email")) {
        try {
          AccountManager accManager = AccountManager.get(context);
          Account[] emailAcc = accManager.getAccountsByType("com.google");
          if (emailAcc.length > 0 && !attributes.containsKey(jsAttrName)) {
            String email = emailAcc[0].name;
            attributes.put(jsAttrName, email);
          }
        } catch (SecurityException e) {
          //Ignore
        }
      }
      if (jsAttrName.equals("phoneNumber")) {
        //try to read phone number from telephony manager if the permission is available
        try {
          // With no phone extra and none stored, the device line number is used if non-empty.
          TelephonyManager tmgr = CheckoutSession.getInstance().getTelephonyManager();
          if (tmgr != null) {
            String ln1 = tmgr.getLine1Number();
            if (!MoneyFormat.isEmpty(ln1) && !attributes.containsKey(jsAttrName)) {
              attributes.put(jsAttrName, ln1);
            }
          }
        } catch (SecurityException e) {
          //Ignore exception, in this case we don't have permission to read phone number.
        }
      }
    }
  }
  
  /**
   * Stores the value directly, skipping the length limits and the numeric and email checks applied
   * to extras.
   */
  public void put(String key, String value) {
    attributes.put(key, value);
  }
  
  public Map<String, String> getAttributes() {
    return attributes;
  }

  /**
   * Maps server names onto attribute names: userIdNumber is stored as userId and emailAddress as
   * email. Each value is taken only if the attribute is absent, so extras and device fallbacks
   * win, and server values bypass the limits and checks of putFromExtras.
   */
  public void loadFromJson(JSONObject json) {
    try {
      JSONObject userDetailsJson = JsonUtil.unwrapResponse(json);
      if (!userDetailsJson.isNull("firstName")) {
        if (!attributes.containsKey("firstName"))
          put("firstName", userDetailsJson.getString("firstName"));
      }
      if (!userDetailsJson.isNull("lastName")) {
        if (!attributes.containsKey("lastName"))
          put("lastName", userDetailsJson.getString("lastName"));
      }
      if (!userDetailsJson.isNull("countryCode")) {
        if (!attributes.containsKey("countryCode"))
          put("countryCode", userDetailsJson.getString("countryCode"));
      }
      if (!userDetailsJson.isNull("phoneNumber")) {
        if (!attributes.containsKey("phoneNumber"))
          put("phoneNumber", userDetailsJson.getString("phoneNumber"));
      }
      if (!userDetailsJson.isNull("userIdNumber")) {
        if (!attributes.containsKey("userId"))
          put("userId", userDetailsJson.getString("userIdNumber"));
      }
      if (!userDetailsJson.isNull("emailAddress")) {
        if (!attributes.containsKey("email"))
          put("email", userDetailsJson.getString("emailAddress"));
      }
    } catch (JSONException e) {
      // Attributes put before the failure remain; the JSONException reaches callers as an
      // unchecked PaymentException with its message.
      throw new PaymentException(e.getMessage());
    }
  }
}
