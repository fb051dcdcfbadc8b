/*
 * Passes the WebView's load progress, which WebChromeClient reports from 0 to 100, into the owning
 * DwollaCheckoutView's progressDialog.
 */
package com.elnerio.android.lib.billing;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProgressChromeClient extends WebChromeClient {

    final DwollaCheckoutView owner;

    ProgressChromeClient(DwollaCheckoutView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        owner.progressDialog.setProgress(progress);
    }

}
