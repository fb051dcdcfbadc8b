package com.elnerio.android.lib.cardsupport;

import android.content.Context;
import android.widget.ImageView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.ZooZInvoice;

/**
 * <p>Provides utility methods for Klarna.
 *
 */
public final class KlarnaUtils {

    /**
     * <p>Map the country name or country code to a 2-letter language code supported by Klarna.
     *
     * @return 2-letter language code represented in Klarna's API, "EN" by default
     */
    public static String getKlarnaLanguage() {
        // Name and code are compared separately, and a match on either one is enough. A null value
        // never matches, because equalsIgnoreCase returns false for null.
        String billingCountryCode = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("billing.country.code");
        String billingCountry = (String) CheckoutSession.getInstance().getUserDetails().getAttributes().get("billing.country");
        // The early return happens only when both are empty. If one is empty and the other matches
        // nothing, the method still ends at EN below.
        if (MoneyFormat.isEmpty(billingCountry) && MoneyFormat.isEmpty(billingCountryCode)) {
            return "EN";
        }
        // Checks run in this order and the first match wins, so a name and code that disagree
        // resolve to the earlier country. Some results are language codes (DA, NB, SV) and others
        // equal the country code (AT, DE, FI, NL).
        if ("Austria".equalsIgnoreCase(billingCountry) || "AT".equalsIgnoreCase(billingCountryCode)) {
            return "AT";
        }
        if ("Denmark".equalsIgnoreCase(billingCountry) || "DK".equalsIgnoreCase(billingCountryCode)) {
            return "DA";
        }
        if ("Germany".equalsIgnoreCase(billingCountry) || "DE".equalsIgnoreCase(billingCountryCode)) {
            return "DE";
        }
        if ("Finland".equalsIgnoreCase(billingCountry) || "FI".equalsIgnoreCase(billingCountryCode)) {
            return "FI";
        }
        if ("Norway".equalsIgnoreCase(billingCountry) || "NO".equalsIgnoreCase(billingCountryCode)) {
            return "NB";
        }
        if ("Netherlands".equalsIgnoreCase(billingCountry) || "NL".equalsIgnoreCase(billingCountryCode)) {
            return "NL";
        }
        if ("Sweden".equalsIgnoreCase(billingCountry) || "SE".equalsIgnoreCase(billingCountryCode)) {
            return "SV";
        }
        return "EN";
    }


    /**
     * Loads the Klarna logo image into the given image view.
     *
     * @param context the context in which to load the image
     * @param view    the view of the ImageView where the logo image is to be embedded
     */
    public static void showKlarnaLogo(Context context, ImageView view) {
        // The locale fills both a path directory and the file-name prefix, and eid is appended as
        // a query parameter. The drawable is passed to ImageLoadTask together with the URL.
        String url = "https://cdn.klarna.com/public/images/" + CheckoutSession.getInstance().getPosConfiguration().getLocale() + "/logos/v1/basic/" + CheckoutSession.getInstance().getPosConfiguration().getLocale() + "_basic_logo_std_blue-black.png?width=60&eid=" + CheckoutSession.getInstance().getPosConfiguration().getKlarnaEid();
        new ImageLoadTask(context, view, R.drawable.zooz_klarna_logo).execute(new String[]{url});
    }

    /**
     * Loads the Klarna invoice badge image into the given image view.
     *
     * @param context the context in which to load the image
     * @param view    the view of the ImageView where the badge image is to be embedded
     */
    public static void showKlarnaBadge(Context context, ImageView view) {
        String url = "https://cdn.klarna.com/public/images/" + CheckoutSession.getInstance().getPosConfiguration().getLocale() + "/badges/v1/invoice/" + CheckoutSession.getInstance().getPosConfiguration().getLocale() + "_invoice_badge_banner_blue.png?width=197&eid=" + CheckoutSession.getInstance().getPosConfiguration().getKlarnaEid();
        new ImageLoadTask(context, view, R.drawable.zooz_klarna_invoice).execute(new String[]{url});
    }

    /**
     * Checks if the current invoice exists and contains at least one item.
     *
     * @param feature the name of the feature like "The Klarna logo" for error messages
     * @throws Exception if the current invoice is null or has no items
     */
    public static void requireInvoiceItems(String feature) throws Exception {
        ZooZInvoice invoice = CheckoutSession.getInstance().getInvoice();
        String message = feature + " requires an invoice with at least one item.";
        // A null invoice, a null items string and an empty items string all throw. A
        // whitespace-only string passes.
        if (invoice == null || invoice.getInvoiceItemsString() == null || invoice.getInvoiceItemsString().isEmpty())
            throw new Exception(message);
    }

}
