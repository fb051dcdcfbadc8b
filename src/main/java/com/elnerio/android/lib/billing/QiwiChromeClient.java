/*
 * Feeds the web view's page-load progress, which WebChromeClient reports as 0 to 100, into the
 * payment view's shared progress dialog.
 */
package com.elnerio.android.lib.billing;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class QiwiChromeClient extends WebChromeClient
{

    final QiwiWebPaymentView paymentView;

    QiwiChromeClient(QiwiWebPaymentView paymentView)
    {
        super();
        this.paymentView = paymentView;
    }

    public final void onProgressChanged(WebView view, int progress)
    {
        paymentView.progressDialog.setProgress(progress);
    }
}
