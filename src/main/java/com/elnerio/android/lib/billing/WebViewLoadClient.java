/*
 * Shows a progress dialog while the WebViewDialog's page loads and removes it when the page
 * finishes or fails. The WebViewDialog's progressDialog field is shared between these callbacks as
 * their only state; a load error also shows a toast and closes the WebViewDialog.
 */
package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

final class WebViewLoadClient
        extends WebViewClient {
    final WebViewDialog dialog;
    final Activity activity;

    WebViewLoadClient(WebViewDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A dialog is created only when the field is null, so repeated page starts do not stack
        // progress dialogs.
        if (dialog.progressDialog == null) {
            dialog.progressDialog = new ProgressDialog(activity);
            dialog.progressDialog.setMessage(ResourceLoader.getString(R.string.processing));
            dialog.progressDialog.show();
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (dialog.progressDialog != null && dialog.progressDialog.isShowing()) {
            dialog.progressDialog.dismiss();
            // Set to null so that the next page start creates a new progress dialog.
            dialog.progressDialog = null;
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (dialog.progressDialog != null && dialog.progressDialog.isShowing()) {
            dialog.progressDialog.dismiss();
            dialog.progressDialog = null;
        }
        // The toast text is a fixed string followed by the description supplied by the WebView.
        Toast.makeText(activity, "Page failed to load. " + description, Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

}
