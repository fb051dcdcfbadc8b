/*
 * Holds the state of one checkout as a single shared instance. A key-value map carries flags and
 * values such as FORCE_EXIT, UDID, IS_AUTHORIZE and CALLBACK_ACTION, and typed fields hold the
 * fund sources, configuration, invoice, subscription, carrier billing, user and customer. Callers
 * reach it through getInstance and fill it while the checkout runs. finishWithResult then reads
 * the selected fund source and the subscription or transaction to build the result intent for the
 * activity held by CheckoutFlow. clear resets per-checkout data between runs, and getUdid caches
 * the device id it derives in the same map.
 */
package com.elnerio.android.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DeviceSignature;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.AccountDetails;
import com.elnerio.android.lib.model.CarrierBillingFundSource;
import com.elnerio.android.lib.model.CardType;
import com.elnerio.android.lib.model.CreditCardFundSource;
import com.elnerio.android.lib.model.ExtraValues;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.KeyValueEntry;
import com.elnerio.android.lib.model.PosConfiguration;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.model.ZooZInvoice;
import com.elnerio.android.lib.model.ZooZSubscription;
import com.elnerio.android.lib.model.enums.PaymentStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CheckoutSession
{
    private static final String logTag = CheckoutSession.class.getSimpleName();
    /**
     * Created lazily by getInstance and never set back to null, so clear is the only way to drop
     * checkout data.
     */
    private static CheckoutSession instance;
    /**
     * Untyped map shared by all the typed getters. getString, getBoolean and getDouble convert
     * through String.valueOf, so a stored Boolean true and the string "true" read the same.
     */
    private Map values;
    private List fundSources;
    private PosConfiguration posConfiguration;
    private CarrierBillingFundSource carrierBilling;
    private ExtraValues systemVariables;
    private UserDetails userDetails;
    private AccountDetails customer;
    private TelephonyManager telephonyManager;
    private ZooZInvoice invoice;
    private ZooZSubscription subscription;

    private CheckoutSession()
    {
        this.values = new HashMap();
        this.fundSources = new ArrayList();
        // Seeds FORCE_EXIT so it reads false until getUdid sets it on a permission error.
        this.values.put("FORCE_EXIT", Boolean.valueOf(false));
        this.telephonyManager = null;
        this.invoice = null;
        this.carrierBilling = null;
        this.subscription = null;
    }

    public static CheckoutSession getInstance()
    {
        // Every caller shares this one instance once it exists.
        if (instance == null)
            instance = new CheckoutSession();
        return instance;
    }

    /**
     * userDetails, customer and telephonyManager are kept. FORCE_EXIT and UDID are removed as
     * well; a missing FORCE_EXIT reads as false, and UDID is rebuilt on the next getUdid.
     */
    public final void clear()
    {
        this.values.clear();
        // Empties the list in place. A list handed to setFundSources is stored by reference, so
        // the caller's own list is emptied too.
        this.fundSources.clear();
        this.posConfiguration = null;
        this.systemVariables = null;
        this.invoice = null;
        this.carrierBilling = null;
        this.subscription = null;
    }

    public final Object getValue(String key)
    {
        return this.values.get(key);
    }

    public final String getString(String key)
    {
        // A missing key gives null here rather than the text "null".
        Object value = getValue(key);
        if (value == null)
            return null;
        return String.valueOf(value);
    }

    public final boolean getBoolean(String key)
    {
        // A missing key gives null, which Boolean.parseBoolean reads as false. Any value other
        // than "true", ignoring case, also gives false.
        return Boolean.parseBoolean(getString(key));
    }

	public final double getDouble(String key)
    {
        // Example: a stored Double 2.5 becomes "2.5" and parses back to 2.5. A missing key passes
        // null and Double.parseDouble throws NullPointerException, and non-numeric text throws
        // NumberFormatException.
        return Double.parseDouble(getString(key));
    }

    public final Object remove(String key)
    {
        return this.values.remove(key);
    }

    public final void put(String key, Object value)
    {
        this.values.put(key, value);
    }

    public final List getFundSources()
    {
        // Returns the live list, so changes made by the caller change the session's fund sources.
        return this.fundSources;
    }

    public final void setFundSources(List fundSources)
    {
        this.fundSources = fundSources;
    }

    public final PosConfiguration getPosConfiguration()
    {
        return this.posConfiguration;
    }

    public final void setPosConfiguration(PosConfiguration posConfiguration)
    {
        this.posConfiguration = posConfiguration;
    }

    public final boolean hasFundSource(CardType cardType)
    {
        // Only the accepted card types of posConfiguration are checked, not fundSources. With no
        // configuration or no list, the answer is false.
        if ((this.posConfiguration != null) && (this.posConfiguration.getAcceptedCardTypes() != null) && (this.posConfiguration.getAcceptedCardTypes().contains(cardType)))
            return true;
        return false;
    }

    public final ExtraValues getSystemVariables()
    {
        return this.systemVariables;
    }

    public final void setSystemVariables(ExtraValues systemVariables)
    {
        this.systemVariables = systemVariables;
    }

    public final void finishWithResult(KeyValueEntry transaction)
    {
        Intent resultIntent = new Intent();
        // SELECTED_FUND_SOURCE must be set before this call. Otherwise fundSource is null and
        // getName throws.
        FundSource fundSource = (FundSource)getValue("SELECTED_FUND_SOURCE");
        String fundSourceName = fundSource.getName();
        resultIntent.putExtra("com.elnerio.android.lib.ZOOZ_FUND_SOURCE_TYPE", fundSourceName);
        // Only credit cards report their subtitle; other sources report their type
        String lastFourDigits = fundSource.getSubtitle();
        if (!(fundSource instanceof CreditCardFundSource))
            lastFourDigits = fundSourceName;
        resultIntent.putExtra("com.elnerio.android.lib.ZOOZ_LAST_FOUR_DIGITS", lastFourDigits);
        ZooZSubscription subscription = getInstance().subscription;
        // IS_AUTHORIZE takes precedence over a subscription, and a subscription over the
        // transaction, so only one branch adds its extras. An authorisation adds nothing beyond
        // the fund source extras.
        if ((getInstance().getBoolean("IS_AUTHORIZE")))
        {
            Log.i(logTag, "Successfully completed authorisation of " + fundSourceName);
        }
        else if (subscription != null)
        {
            resultIntent.putExtra("com.elnerio.android.lib.ZOOZ_SUBSCRIPTION", subscription);
            Log.i(logTag, "Successfully registered subscription [" + subscription.getSubscriptionId() + "] with fund source " + fundSourceName);
        }
        else if (transaction != null)
        {
            String transactionId = transaction.getValue();
            PaymentStatus paymentStatus = transaction.getCategory();
            // With a null status the status extra and PAYMENT_STATUS are skipped, but the
            // transaction ids are still added below.
            if (paymentStatus != null)
            {
                if (paymentStatus.equals(PaymentStatus.Succeed))
                    Log.i(logTag, "Successfully completed payment. paymentId = " + transactionId);
                resultIntent.putExtra("com.elnerio.android.lib.ZOOZ_PAYMENT_STATUS", paymentStatus.name());
                // Also stored in the session, so later reads of PAYMENT_STATUS see the same status
                // name.
                put("PAYMENT_STATUS", paymentStatus.name());
                Log.i(logTag, "Status for action: " + paymentStatus.name());
            }
            // The same transaction value goes under three keys, two of them with a different
            // package prefix, while the display id comes from the entry's key.
            resultIntent.putExtra("com.tactus.android.lib.ZOOZ_TRX_ID", transactionId);
            resultIntent.putExtra("com.tactus.android.lib.ZOOZ_TOKEN_ID", transactionId);
            resultIntent.putExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_ID", transactionId);
            resultIntent.putExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_DISPLAY_ID", transaction.getKey());
        }
        CheckoutActivity activity = CheckoutFlow.getInstance().getActivity();
        // When a callback action is set, a copy of the result is broadcast, limited by setPackage
        // to the activity's own package.
        if (getInstance().getString("CALLBACK_ACTION") != null)
        {
            Intent callbackIntent = new Intent(resultIntent);
            callbackIntent.setAction(getInstance().getString("CALLBACK_ACTION"));
            callbackIntent.setPackage(activity.getPackageName());
            activity.sendBroadcast(callbackIntent);
        }
        // The activity only receives a result here; it is not finished.
        activity.setResult(Activity.RESULT_OK, resultIntent);
    }

    public final UserDetails getUserDetails()
    {
        return this.userDetails;
    }

    public final void setUserDetails(UserDetails userDetails)
    {
        this.userDetails = userDetails;
    }

    public final AccountDetails getCustomer()
    {
        return this.customer;
    }

    public final void setCustomer(AccountDetails customer)
    {
        this.customer = customer;
    }

    public static boolean isRtlLanguage()
    {
    	 boolean bool = false;
        // Both iw and he are checked because Java's Locale can report Hebrew under the older code
        // iw.
        if ((Locale.getDefault().getLanguage().equals("ar")) || (Locale.getDefault().getLanguage().equals("iw")) || (Locale.getDefault().getLanguage().equals("he")))
            bool = true;
        return bool;
    }

    public final TelephonyManager getTelephonyManager()
    {
        return this.telephonyManager;
    }

    public final void initTelephonyManager(Context context)
    {
        // Must run before getUdid for the telephony device id to be tried. Until then getUdid goes
        // straight to ANDROID_ID.
        this.telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public final ZooZInvoice getInvoice()
    {
        return this.invoice;
    }

    public final void setInvoice(ZooZInvoice invoice)
    {
        this.invoice = invoice;
    }

    public final CarrierBillingFundSource getCarrierBilling()
    {
        return this.carrierBilling;
    }

    public final void setCarrierBilling(CarrierBillingFundSource carrierBilling)
    {
        this.carrierBilling = carrierBilling;
    }

    // Known placeholder ids that do not identify a real device
    private static boolean isFakeDeviceId(String deviceId)
    {
        if ((deviceId.equals("000000000000000")) || (deviceId.equals("9774d56d682e549c")) || (deviceId.equals("358673013795895")))
            return true;
        return false;
    }

    // Falls back from the telephony device id to ANDROID_ID, then to a generated id
    public final String getUdid(Context context)
    {
        // A cached UDID returns at once, so the lookup below runs only while UDID is absent, for
        // example after clear.
        String str = getString("UDID");
        if (str == null)
        {
            if (this.telephonyManager != null)
            {
                try
                {
                    str = this.telephonyManager.getDeviceId();
                }
                catch (SecurityException e)
                {
                    // context must be a CheckoutActivity here, or the cast below throws.
                    // After the error is shown, lookup still continues with ANDROID_ID.
                    put("FORCE_EXIT", Boolean.valueOf(true));
                    ((CheckoutActivity)context).showError(ResourceLoader.getString(R.string.missing_permission) + "READ_PHONE_STATE" + ResourceLoader.getString(R.string.missing_premission_instructions));
                }
            }
            // An empty or placeholder id falls through to ANDROID_ID, and the same test on that
            // value falls through to DeviceSignature.
            if ((MoneyFormat.isEmpty(str)) || (isFakeDeviceId(str)))
            {
                str = Settings.Secure.getString(context.getContentResolver(), "android_id");
            }
            if ((MoneyFormat.isEmpty(str)) || (isFakeDeviceId(str)))
            {
                str = DeviceSignature.getEmulatorUdid(context);
            }
            // A non-null result is cached. A null one leaves getString returning null, so the next
            // call repeats the lookup.
            put("UDID", str);
        }
        return str;
    }

    public final ZooZSubscription getSubscription()
    {
        return this.subscription;
    }

    public final void setSubscription(ZooZSubscription subscription)
    {
        this.subscription = subscription;
    }
}
