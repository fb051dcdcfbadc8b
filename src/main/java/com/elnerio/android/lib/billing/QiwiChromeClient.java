package com.elnerio.android.lib.billing;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class QiwiChromeClient extends WebChromeClient
{

    final QiwiWebPaymentView paymentView;

    QiwiChromeClient(QiwiWebPaymentView qiwiwebpaymentview)
    {
        super();
        paymentView = qiwiwebpaymentview;
    }

    public final void onProgressChanged(WebView webview, int progress)
    {
        paymentView.progressDialog.setProgress(progress);
    }
}
