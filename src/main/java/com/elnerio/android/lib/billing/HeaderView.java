/*
 * Builds a header view with a logo, the app name, a line with the amount to pay when the session
 * is not an authorization, and a sandbox badge in sandbox mode. All content, colours and flags are
 * read from the checkout session singleton once, inside the constructor, so later session changes
 * do not update an existing header. The views nest as an outer relative layout holding a
 * horizontal row: the logo, then a vertical text column. The optional badge is pinned to the top
 * right of that outer layout. The tablet flag picks larger padding and text sizes throughout.
 */
package com.elnerio.android.lib.billing;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.MoneyFormat;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.cardsupport.SubscriptionCalendar;
import com.elnerio.android.lib.model.CarrierBillingFundSource;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.ZooZSubscription;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;

@SuppressWarnings("deprecation")
public final class HeaderView extends LinearLayout {

    public HeaderView(Context context) {
        super(context);

        this.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        boolean tablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        // Defaults apply when the session holds 0 for the matching key, so a configured colour of
        // exactly 0 cannot be chosen. Both keys must hold Integer values, since they are cast and
        // unboxed for the comparison.
        int headerBackgroundColor = 0xffeeeeee;
        int headerTitleColor = 0xff221f1f;
        if((Integer)CheckoutSession.getInstance().getValue("HEADER_BACKGROUND_COLOR") != 0) headerBackgroundColor = (Integer)CheckoutSession.getInstance().getValue("HEADER_BACKGROUND_COLOR");
        if((Integer)CheckoutSession.getInstance().getValue("HEADER_TITLE_COLOR") != 0) headerTitleColor = (Integer)CheckoutSession.getInstance().getValue("HEADER_TITLE_COLOR");

        RelativeLayout headerOuter = new RelativeLayout(getContext());
        headerOuter.setBackgroundColor(headerBackgroundColor);
        headerOuter.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (tablet)
            header.setPadding(DimenUtils.dpToPx(30), DimenUtils.dpToPx(20), DimenUtils.dpToPx(30), DimenUtils.dpToPx(20));
        else
            header.setPadding(DimenUtils.dpToPx(10), DimenUtils.dpToPx(5), DimenUtils.dpToPx(10), DimenUtils.dpToPx(5));
        // The padded row fills the width of the outer relative layout, so the sandbox badge added
        // later can align to that layout's right edge.
        headerOuter.addView(header, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ImageView headerImage = new ImageView(getContext());
        // The logo from the POS configuration is scaled to screen density and then shown in a 60
        // dp square, centred vertically in the row.
        headerImage.setImageDrawable(new BitmapDrawable(DimenUtils.scaleToDensity(CheckoutSession.getInstance().getPosConfiguration().getLogo())));
        LinearLayout.LayoutParams imageLP = new LinearLayout.LayoutParams(DimenUtils.dpToPx(60), DimenUtils.dpToPx(60));
        imageLP.gravity = Gravity.CENTER_VERTICAL;
        header.addView(headerImage, imageLP);

        // Text column to the right of the logo; it stacks the title and, when built, the amount
        // line.
        LinearLayout rhs = new LinearLayout(getContext());
        rhs.setOrientation(LinearLayout.VERTICAL);
        if (tablet)
            rhs.setPadding(DimenUtils.dpToPx(20), 0, 0, 0);
        else
            rhs.setPadding(DimenUtils.dpToPx(10), 0, 0, 0);
        rhs.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(rhs, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TextView headerTitle = new TextView(getContext());
        headerTitle.setText(CheckoutSession.getInstance().getPosConfiguration().getAppName());
        headerTitle.setTextColor(headerTitleColor);
        if (tablet)
            headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        else
            headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headerTitle.setTypeface(Typeface.DEFAULT_BOLD);
        rhs.addView(headerTitle, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Authorization sessions show only the logo and title; the amount line is built for every
        // other session.
        if (!CheckoutSession.getInstance().getBoolean("IS_AUTHORIZE")) {
            FundSource fundSource = (FundSource) CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
            String currency;
            double amount;
            CarrierBillingFundSource carrierPayment = CheckoutSession.getInstance().getCarrierBilling();
            // Carrier billing amount and currency are used only when a carrier billing source
            // exists and the selected fund source is of that type; otherwise PAY_AMOUNT and
            // CURRENCY_CODE from the session are used.
            if (carrierPayment != null && fundSource != null && fundSource instanceof CarrierBillingFundSource) {
                amount = carrierPayment.getAmount();
                currency = carrierPayment.getCurrency();
            } else {
                amount = CheckoutSession.getInstance().getDouble("PAY_AMOUNT");
                currency = CheckoutSession.getInstance().getString("CURRENCY_CODE");
            }

            LinearLayout payingFor = new LinearLayout(getContext());
            payingFor.setOrientation(LinearLayout.HORIZONTAL);
            rhs.addView(payingFor, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            TextView payPrefix = new TextView(getContext());
            payPrefix.setText(ResourceLoader.getString(R.string.pay_prefix));
            payPrefix.setTextColor(headerTitleColor);
            if (tablet)
                payPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            else
                payPrefix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            payPrefix.setTypeface(Typeface.DEFAULT_BOLD);

            ZooZSubscription subscription = CheckoutSession.getInstance().getSubscription();


            TextView payPostfix = new TextView(getContext());
            // The amount is formatted for the locale and then joined with the currency; without a
            // subscription this string is shown as it is.
            String amountWithCurrency = MoneyFormat.formatWithCurrency(MoneyFormat.formatLocalized(amount), currency);
            String priceString = amountWithCurrency;

            // For subscriptions the price becomes a template string from resources, chosen by
            // period unit and by whether the period count is above 1. Its placeholders
            // AMOUNTCURRENCY, PERIODNUM and ENDDATE are then filled in. For example, a period
            // number of 3 picks the plural text and PERIODNUM becomes "3".
            if (subscription != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");

                if (subscription.getPeriodNumber() > 1) {
                    priceString = ResourceLoader.getString(subscription.getPeriodUnit().getPluralTextId());
                    // quoteReplacement is needed because replaceFirst treats $ and backslash in
                    // the replacement as group references, and a formatted amount can contain a
                    // dollar sign.
                    priceString = priceString.replaceFirst("AMOUNTCURRENCY", Matcher.quoteReplacement(amountWithCurrency));
                    priceString = priceString.replaceFirst("PERIODNUM", String.valueOf(subscription.getPeriodNumber()));

                } else {
                    priceString = ResourceLoader.getString(subscription.getPeriodUnit().getSingularTextId());
                    priceString = priceString.replaceFirst("AMOUNTCURRENCY", Matcher.quoteReplacement(amountWithCurrency));
                    priceString = priceString.replaceFirst("PERIODNUM", String.valueOf(subscription.getPeriodNumber()));
                }
                // When the end date is hidden, the literal text ", ends ENDDATE" is removed; this
                // only has an effect if the template contains exactly that text. It has no regex
                // special characters, so replaceFirst matches it literally.
                if (subscription.isDisplayEndDate())
                    priceString = priceString.replaceFirst("ENDDATE", dateFormat.format(SubscriptionCalendar.getNextDate(subscription).getTime()));
                else
                    priceString = priceString.replaceFirst(", ends ENDDATE", "");
            }

            payPostfix.setText(priceString);
            payPostfix.setTextColor(headerTitleColor);
            if (tablet)
                payPostfix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
            else
                payPostfix.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            // Show Pay prefix only when not subscription
            // Right-to-left languages add the amount before the prefix so the pair reads in the
            // right order.
            if (CheckoutSession.isRtlLanguage()) {
                payingFor.addView(payPostfix, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                payingFor.addView(payPrefix, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            else {
                payingFor.addView(payPrefix, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                payingFor.addView(payPostfix, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            }
            // On both the RTL and LTR paths the prefix is added first and then removed for
            // subscriptions, so only the price text remains.
            if (subscription != null)
                payingFor.removeView(payPrefix);
        }
        // The badge is 70 dp, aligned to the top right of the outer layout. It is added after the
        // header row, so it is drawn on top of it.
        if (CheckoutSession.getInstance().getBoolean("IS_SANDBOX")) {
            ImageView sandboxIcon = new ImageView(getContext());
            sandboxIcon.setImageBitmap(ResourceLoader.getBitmap(R.drawable.zooz_sandbox));
            sandboxIcon.setAlpha(80);

            RelativeLayout.LayoutParams sandboxLP = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(70), DimenUtils.dpToPx(70));
            sandboxLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            sandboxLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            sandboxIcon.bringToFront();
            headerOuter.addView(sandboxIcon, sandboxLP);
        }
        // super.addView is used to put the outer layout in as this view's only child.
        super.addView(headerOuter);
    }




}
