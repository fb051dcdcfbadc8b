/*
 * Chrome client that forwards a WebView's load progress to the progress dialog of the
 * WebViewDialog it was built for; that dialog's progressDialog must exist before loading starts.
 */
package com.elnerio.android.lib.billing;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class WebViewDialogChromeClient
        extends WebChromeClient {
    final WebViewDialog dialog;

    WebViewDialogChromeClient(WebViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // Each reported progress value, 0 to 100, is the page's whole progress so far.
        dialog.progressDialog.setProgress(progress);
    }

}
