/*
 * Drives the Qiwi web payment page. It shows a progress dialog while pages load, leaves the screen
 * on load errors, and intercepts redirects to the success and failure hosts. A success redirect
 * sets the payment and fund-source statuses, hands the request to the session, clears isPending
 * and dismisses the view unless a finish callback is configured.
 */
package com.elnerio.android.lib.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.UrlQuerySanitizer;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.model.QiwiPaymentMethod;
import com.elnerio.android.lib.model.FundSourceStatus;
import com.elnerio.android.lib.model.enums.PaymentStatus;

final class QiwiWebViewClient extends WebViewClient
{
    final Activity activity;
    final QiwiWebPaymentView paymentView;

    QiwiWebViewClient(QiwiWebPaymentView paymentView, Activity activity)
    {
        super();
        this.paymentView = paymentView;
        this.activity = activity;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // A dialog is created only when none is held, so the one built in createContentView keeps
        // a new dialog from appearing on the first page load.
        if(paymentView.progressDialog == null)
        {
            paymentView.progressDialog = new ProgressDialog(activity);
            paymentView.progressDialog.setMessage(ResourceLoader.getString(R.string.processing));
            paymentView.progressDialog.show();
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onPageFinished (WebView view, String url)
    {
        // Nulling the field lets the next onPageStarted show a fresh dialog.
        if(paymentView.progressDialog != null && paymentView.progressDialog.isShowing())
        {
            paymentView.progressDialog.dismiss();
            paymentView.progressDialog = null;
        }
        super.onPageFinished(view, url);
    }

    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        if(paymentView.progressDialog != null && paymentView.progressDialog.isShowing())
        {
            paymentView.progressDialog.dismiss();
            paymentView.progressDialog = null;
        }
        Toast.makeText(activity, (new StringBuilder()).append("Page failed to load. ").append(description).toString(), Toast.LENGTH_SHORT).show();
        // After the toast, control passes to the dialog's back-key handling.
        paymentView.onBackPressed();
    }

    // intercepts the redirect that carries the payment result
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if(url.startsWith("http://success.checkout.example"))
        {
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
            String merchantOrder = sanitizer.getValue("merchant_order");
            String status = sanitizer.getValue("status");
            if("captured".equals(status))
            {
                // Relies on QiwiSubmitClickListener having stored a QiwiPaymentMethod under this
                // key.
                QiwiPaymentMethod paymentMethod = (QiwiPaymentMethod)CheckoutSession.getInstance().getValue("SELECTED_FUND_SOURCE");
                paymentMethod.setStatus(FundSourceStatus.APPROVED);
                paymentView.paymentRequest.setStatus(PaymentStatus.Succeed);
            } else
            {
                paymentView.paymentRequest.setStatus(PaymentStatus.Pending);
            }
            CheckoutSession.getInstance().finishWithResult(paymentView.paymentRequest);
            // Cleared so a later Close press does not overwrite the status with Pending.
            paymentView.isPending = false;
            if(CheckoutSession.getInstance().getString("CALLBACK_ACTION") == null || !CheckoutSession.getInstance().getBoolean("IS_FINISH_CALLBACK"))
                if(CheckoutSession.getInstance().getBoolean("IS_PIN_REQUIRED"))
                {
                    paymentView.dismissWithResult(5);
                } else
                {
                    paymentView.dismissWithResult(4);
                }
            // Returning true stops the web view from loading the result URL itself.
            return true;
        } else
        if(url.startsWith("http://failure.checkout.example"))
        {
            // The failure redirect is consumed, but the payment screen stays open for a retry.
            CheckoutFlow.getInstance().showError("Error with Qiwi. Please try again.");
            return true;
        }
        // Every other URL loads normally in the web view.
        return false;
    }
}
