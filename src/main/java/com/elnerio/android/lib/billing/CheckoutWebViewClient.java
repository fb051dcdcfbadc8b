/*
 * Drives the progress dialog of a DwollaCheckoutView while its WebView loads pages, and catches
 * the redirect that ends the checkout. It shares the owner's progressDialog field with
 * DwollaCheckoutView and ProgressChromeClient. Load errors and the final redirect both end in a
 * PaymentTask for the owner's checkoutId.
 */
package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.PaymentTask;
import com.elnerio.android.lib.cardsupport.ResourceLoader;

final class CheckoutWebViewClient extends WebViewClient {

    final DwollaCheckoutView owner;
    final Activity activity;

    CheckoutWebViewClient(DwollaCheckoutView webView, Activity activity) {
        super();
        owner = webView;
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A new dialog is created and shown only when the field is null, so overlapping page
        // starts do not stack dialogs.
        if (owner.progressDialog == null) {
            owner.progressDialog = new ProgressDialog(activity);
            owner.progressDialog.setMessage(ResourceLoader.getString(R.string.processing));
            owner.progressDialog.show();
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The field is cleared only when the dialog was showing, which lets the next page start
        // create a fresh dialog.
        if (owner.progressDialog != null && owner.progressDialog.isShowing()) {
            owner.progressDialog.dismiss();
            owner.progressDialog = null;
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (owner.progressDialog != null && owner.progressDialog.isShowing()) {
            owner.progressDialog.dismiss();
            owner.progressDialog = null;
        }
        Toast.makeText(activity, "Page failed to load. " + description, Toast.LENGTH_SHORT).show();
        // Closing goes through onBackPressed, which starts a PaymentTask rather than just
        // dismissing the dialog.
        owner.onBackPressed();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The checkout redirects here once the payment flow is done.
        if (url.startsWith("http://payments.example//payments.example/dwolla")) {
            // Returning true keeps the WebView from loading this URL; any other URL returns false
            // and loads normally.
            new PaymentTask(owner.getContext(), owner.checkoutId, owner).execute();
            return true;
        } else {
            return false;
        }
    }

}
