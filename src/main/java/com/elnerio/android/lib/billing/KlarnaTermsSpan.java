/*
 * Opens the terms page for the configured country in a web dialog when the terms link is tapped,
 * passing the merchant id from the POS configuration in the URL. TermsDismissListener makes the
 * link clickable again on dismiss.
 */
package com.elnerio.android.lib.billing;

import android.text.style.ClickableSpan;
import android.view.View;

import com.elnerio.android.lib.CheckoutSession;

import java.util.Locale;

final class KlarnaTermsSpan extends ClickableSpan {

    @SuppressWarnings("synthetic-access")
    private final KlarnaForm owner;

    /*package*/ KlarnaTermsSpan(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View widget) {
        // The link is disabled while the terms dialog is open, so repeated taps don't stack
        // dialogs. TermsDismissListener turns it back on.
        widget.setClickable(false);
        String url;
        String countryCode;

        // Country "SV" uses the page with no suffix; any other country appends "_" plus its
        // lower-cased code, so "DE" gives "_de". Locale.US keeps the lowercasing independent of
        // the device locale.
        if ("SV".equals(CheckoutSession.getInstance().getPosConfiguration().getCountry())) {
            countryCode = "";
        } else {
            countryCode = "_" + CheckoutSession.getInstance().getPosConfiguration().getCountry().toLowerCase(Locale.US);
        }
        url = "https://online.klarna.com/villkor" + countryCode + ".yaws?eid=" + CheckoutSession.getInstance().getPosConfiguration().getKlarnaEid() + "&charge=0";
        WebViewDialog webDialog = new WebViewDialog(url);
        webDialog.setOnDismissListener(new TermsDismissListener(this, widget));
        webDialog.show();
    }
}
