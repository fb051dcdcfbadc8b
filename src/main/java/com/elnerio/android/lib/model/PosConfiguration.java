/*
 * Builds the point-of-sale setup from a server response: ids, app name, fund target, Klarna
 * settings, the accepted card brands and wallet types, and the ordered PaymentChoice list offered
 * to the user. loadFromJson fills it. It reads the operator name and subscription from the shared
 * CheckoutSession and writes back the PayPal flag, the carrier billing fund source and, when
 * SET_PRICE_BY_CARRIER_BILLING is set, the price and currency. The lists are created once in the
 * constructor and only grow, so each call adds its entries on top of those from earlier calls. The
 * logo is fetched last through ImageCache, using the timestamp and posId just read.
 */
package com.elnerio.android.lib.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.ImageCache;
import com.elnerio.android.lib.cardsupport.JsonUtil;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.PaymentException;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.enums.EWalletType;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public final class PosConfiguration {
  
  private String appName;
  private int programId;
  private int posId;
  private String posFundTarget;
  private Context context;
  /**
   * The offers are ordered as follows: the credit card entry when a fund target is set, then fund
   * types in the order listed, with Klarna pushed to the front, and carrier billing last.
   */
  private ArrayList options;
  /**
   * May hold null entries, since toCardType returns null for names that CardType does not accept.
   */
  private List acceptedCardTypes;
  private List acceptedTypes;
  private Bitmap posSmallLogo;
  /**
   * Stays 0 when the response has no logoTimestamp, and is passed to ImageCache either way.
   */
  private long logoTimestamp;
  private String klarnaEid;
  private String klarnaCountry;
  
  public PosConfiguration(Context context) {
    this.context = context;
    options = new ArrayList();
    acceptedCardTypes = new ArrayList();
    acceptedTypes = new ArrayList();
  }
  
  public int getPosId() {
    return posId;
  }
  
  public String getAppName() {
    return appName;
  }
  
  public List getAcceptedCardTypes() {
    return acceptedCardTypes;
  }
  
  public String getPosFundTarget() {
    return posFundTarget;
  }
  
  public Bitmap getLogo() {
    return posSmallLogo;
  }
  
  public ArrayList getPaymentChoices() {
    return options;
  }
  
  public String getKlarnaEid() {
      return klarnaEid;
    }
  
  public String getCountry() {
      return klarnaCountry;
    }
  
  
  public List getAvailableTypes() {
    return acceptedTypes;
  }

  /**
   * Locale of Klarna's logo and badge images for the Klarna country, e.g. "sv_se". Sweden's code
   * is "SV" (see KlarnaTermsSpan); for DE, FI and NL the language is the country code.
   */
  public String getLocale() {
    // Worked cases: no country falls back to SV and gives sv_se; "no" becomes NO and gives nb_no
    // from the table; "nl" misses the table and gives nl_nl.
    String country = (klarnaCountry == null) ? "SV" : klarnaCountry.toUpperCase(Locale.US);
    String[][] locales = {{"SV", "sv_se"}, {"SE", "sv_se"}, {"DK", "da_dk"}, {"NO", "nb_no"}, {"AT", "de_at"}};
    for (String[] locale : locales) {
      if (locale[0].equals(country)) {
        return locale[1];
      }
    }
    return country.toLowerCase(Locale.US) + "_" + country.toLowerCase(Locale.US);
  }

  /**
   * The program id, which the carrier billing SMS carries between the udid and the transaction.
   */
  public String getProgramId() {
    // Yields "0" until loadFromJson has read a programId.
    return String.valueOf(programId);
  }
  
  public void loadFromJson(JSONObject json) {
    // Read before parsing; if it is empty, the carrier billing block below is skipped even when
    // the response offers carrier billing.
    String mobileOperatorName = CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME"); 
    try {
      JSONObject posJson = JsonUtil.unwrapResponse(json);
      
      if (!posJson.isNull("programId")) {
        programId = posJson.getInt("programId");
      }
      if (!posJson.isNull("posId")) {
        posId = posJson.getInt("posId");
      }
      if (!posJson.isNull("appName")) {
        appName = posJson.getString("appName");
      }
      // Klarna settings are read from the outer object, not the unwrapped one
      if (!json.isNull("klarnaEid")) {
          klarnaEid = json.getString("klarnaEid");
        }
      if (!json.isNull("klarnaCountry")) {
          klarnaCountry = json.getString("klarnaCountry");
        }
      if (!posJson.isNull("posFundTarget")) {
        posFundTarget = posJson.getString("posFundTarget");
      }
      if (!posJson.isNull("acceptablePOSFundTypes")) {
        String acceptedFundTypes = posJson.getString("acceptablePOSFundTypes");
        // posFundTarget must be read above this point, since it decides whether the credit card
        // offer is added.
        if (posFundTarget != null) {
          acceptedTypes.add(EWalletType.CreditCard);
          options.add(new PaymentChoice(R.drawable.zooz_creditcard_logo, ResourceLoader.getString(R.string.add_credit_card), 2));
        }
        // Tokens are split on commas without trimming, so " PayPal" matches nothing and falls
        // through to the card type lookup. Example with a fund target, no subscription and
        // "PayPal,Klarna": options go [card], then [card, PayPal], then Klarna is inserted at 0,
        // giving [Klarna, card, PayPal].
        StringTokenizer types = new StringTokenizer(acceptedFundTypes, ",");
        ZooZSubscription sub = CheckoutSession.getInstance().getSubscription();
        while (types.hasMoreTokens()) {
          String paymentType = types.nextToken();
          PaymentChoice choice = null;
          EWalletType eWalletType = null;
          if (paymentType.equals("PayPal")) {
            eWalletType = EWalletType.PayPal;
            acceptedTypes.add(EWalletType.PayPal);
            choice = new PaymentChoice(R.drawable.zooz_paypal, paymentType, 0);
            CheckoutSession.getInstance().put("IS_PAYPAL_ACCEPTED", true);
          } else if (paymentType.equals("Qiwi")) {
            eWalletType = EWalletType.Qiwi;
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals("ru")) {
              choice = new PaymentChoice(R.drawable.zooz_qiwi_logo_ru, ResourceLoader.getString(R.string.qiwi_wallet), 12);
            } else {
              choice = new PaymentChoice(R.drawable.zooz_qiwi_logo_en, ResourceLoader.getString(R.string.qiwi_wallet), 12);
            }
            acceptedTypes.add(EWalletType.Qiwi);
          } else if (paymentType.equals("Klarna")) {
            eWalletType = EWalletType.Klarna;
            // With a subscription, Klarna still enters acceptedTypes but gets no offer, because
            // choice stays null.
            acceptedTypes.add(EWalletType.Klarna);
            // Without a subscription, Klarna is put at index 0 so it heads the list. choice is then
            // nulled so the add below does not repeat it.
            if (sub == null) {
              choice = new PaymentChoice(R.drawable.zooz_klarna_logo, ResourceLoader.getString(R.string.klarna_product_name), 10);
              options.add(0, choice);
              choice = null;
            }
          } else if (paymentType.equals("Dwolla")) {
        	  eWalletType = EWalletType.Dwolla;
              acceptedTypes.add(EWalletType.Dwolla);
              choice = new PaymentChoice(R.drawable.zooz_dwolla_logo, "Dwolla", 17);
          } else if (paymentType.equals("ELV")) {
        	  eWalletType = EWalletType.ELV;
              acceptedTypes.add(EWalletType.ELV);
              choice = new PaymentChoice(R.drawable.zooz_logo_elv, "ELV", 16);
          } else {
            // Any other token is taken as a card brand; it is added to acceptedCardTypes only and
            // gets no offer of its own.
            eWalletType = EWalletType.CreditCard;
            CardType cardType = toCardType(paymentType);
            acceptedCardTypes.add(cardType);
          }
          
          if (choice != null) {
            // With a subscription, an offer is kept only if its wallet type reports
            // supportsSubscription.
            if (sub == null || eWalletType.supportsSubscription())
              options.add(choice);
          }
        }
      }
      
      if (!posJson.isNull("carrierBilling") && !MoneyFormat.isEmpty(mobileOperatorName)) {
        CarrierBillingFundSource fundSource = new CarrierBillingFundSource();
        fundSource.loadFromJson((JSONObject) posJson.get("carrierBilling"));
        // The fund source is marked APPROVED as soon as it is parsed.
        fundSource.setStatus(FundSourceStatus.APPROVED);
        CheckoutSession.getInstance().setCarrierBilling(fundSource);
        if (CheckoutSession.getInstance().getBoolean("SET_PRICE_BY_CARRIER_BILLING")) {
          // The amount round-trips through MoneyFormat.format and the default-locale NumberFormat;
          // if parsing fails, amountD stays 0 and PAY_AMOUNT is set to 0.
          String amount = MoneyFormat.format(fundSource.getAmount());
          double amountD = 0;
          try {
            amountD = NumberFormat.getInstance(Locale.getDefault()).parse(amount).doubleValue();
          } catch (ParseException e) {
          }
          CheckoutSession.getInstance().put("PAY_AMOUNT", amountD);
          CheckoutSession.getInstance().put("CURRENCY_CODE", fundSource.getCurrency());
        }
        PaymentChoice choice = null;
        // The two offers differ only in the third PaymentChoice argument: 7 when a PIN is required
        // and 1 otherwise.
        if (CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED")) {
          choice = new PaymentChoice(R.drawable.zooz_sms, mobileOperatorName, 7);
        } else {
          choice = new PaymentChoice(R.drawable.zooz_sms, mobileOperatorName, 1);
        }
        options.add(choice);
      }
      
      if (!posJson.isNull("logoTimestamp")) {
        logoTimestamp = posJson.getLong("logoTimestamp");
      }
      
      // The logo is requested on every load, with posId and timestamp still 0 if no response has
      // carried them.
      posSmallLogo = ImageCache.loadImage(context, "posSmallLogo", logoTimestamp, "?cmd=getPosSmallLogo&context=POS&posId=" + posId);
      
    } catch (JSONException e) {
      // Fields and list entries added before the failure stay in place.
      throw new PaymentException(e.getMessage());
    }
  }
  
  private static CardType toCardType(String paymentType) {
    CardType cardType;
    try {
      // Any exception from CardType.valueOf, as for an unknown name, yields null instead of
      // failing the load.
      cardType = CardType.valueOf(paymentType);
    } catch (Exception e) {
      cardType = null;
    }
    return cardType;
  }
}
