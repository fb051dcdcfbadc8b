/*
 * Shows the hosted Dwolla checkout page for a payment inside a dialog with a header, a WebView, a
 * close button and a footer. CheckoutWebViewClient and ProgressChromeClient get this dialog and
 * use its package-visible progressDialog and checkoutId fields. Every way out of the page starts a
 * PaymentTask for checkoutId instead of simply closing: the close button, the back key, a load
 * error and the checkout's redirect.
 */
package com.elnerio.android.lib.billing;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.PaymentTask;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.request.DwollaPayment;
import com.elnerio.android.lib.view.drawable.DividerView;
import com.elnerio.android.lib.view.drawable.GradientButtonDrawable;

public final class DwollaCheckoutView extends CheckoutDialog {

    private DwollaPayment payment;
    private WebView webView;
    /**
     * Shared with CheckoutWebViewClient, which sets it to null after dismissing it and creates a
     * new one when it finds null.
     */
    ProgressDialog progressDialog;
    String checkoutId;

    /**
     * checkoutId is kept for PaymentTask; the page itself is opened with the payment's own checkout
     * id.
     */
    public DwollaCheckoutView(DwollaPayment payment, String checkoutId) {
        super(CheckoutFlow.getInstance().getActivity());
        this.payment = payment;
        this.checkoutId = checkoutId;
        // The URL path ends with the payment's checkout id, appended directly with no encoding.
        String dwollaURL = "https://www.dwolla.com/payment/checkout/" + payment.getCheckoutId();
        // webView is assigned in createContentView, so that method must have run before this line.
        webView.loadUrl(dwollaURL);
    }

    public String getCheckoutId() {
        return checkoutId;
    }

    @Override
    protected View createContentView() {
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");
        RelativeLayout mainLayout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mainLayout.setLayoutParams(params);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        final int bgColor = 0xffeeeeee;
        mainLayout.setBackgroundColor(bgColor);

        HeaderView headerView = new HeaderView(getContext());
        headerView.setId(60);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayout.addView(headerView, layoutParams);

        final int padding = DimenUtils.dpToPx(10);

        final DividerView dividerView = new DividerView(getContext(), true);
        dividerView.setId(61);
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        dividerParams.setMargins(padding, 0, padding, 0);
        dividerParams.addRule(RelativeLayout.BELOW, headerView.getId());
        mainLayout.addView(dividerView, dividerParams);

        // The WebView gets id 62 and the close button id 64, so the WebView can be pinned below
        // the divider and above the button.
        webView = new WebView(getContext());
        webView.setId(62);
        final Button closeCheckoutButton = new Button(getContext());
        closeCheckoutButton.setId(64);
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        webViewLayoutParams.addRule(RelativeLayout.BELOW, dividerView.getId());
        webViewLayoutParams.addRule(RelativeLayout.ABOVE, closeCheckoutButton.getId());
        // Android accepts requestFeature only before a window's content is set, so this must run
        // before the returned layout is installed.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // JavaScript is enabled so the hosted page's scripts run; zoom controls are built in, and
        // the scrollbars never fade.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollbarFadingEnabled(false);

        // The checkout activity, not the dialog's own context, is handed to CheckoutWebViewClient
        // for the progress dialogs and toasts it shows.
        final CheckoutActivity activity = CheckoutFlow.getInstance().getActivity();

        // This dialog is created but not shown here; ProgressChromeClient writes load progress
        // into it.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(ResourceLoader.getString(R.string.processing));
        webView.setWebChromeClient(new ProgressChromeClient(this));

        // Set any error handlers and url fetch mechanisms.
        webView.setWebViewClient(new CheckoutWebViewClient(this, activity));
        mainLayout.addView(webView, webViewLayoutParams);


        FooterView footerView = new FooterView(getContext());
        footerView.setId(63);

        closeCheckoutButton.setText(ResourceLoader.getString(R.string.close));
        closeCheckoutButton.setBackgroundDrawable(new GradientButtonDrawable());
        closeCheckoutButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        closeCheckoutButton.setTextColor(Color.WHITE);
        closeCheckoutButton.setTypeface(Typeface.DEFAULT_BOLD);
        closeCheckoutButton.setGravity(Gravity.CENTER);
        // Clicking close starts a PaymentTask through CloseCheckoutListener.
        closeCheckoutButton.setOnClickListener(new CloseCheckoutListener(this));
        RelativeLayout.LayoutParams closeCheckoutButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeCheckoutButtonParams.addRule(RelativeLayout.ABOVE, footerView.getId());

        // Tablets get 30dp side margins and phones the shared 10dp; both keep 5dp below the
        // button.
        if (isTablet) {
            closeCheckoutButtonParams.setMargins(DimenUtils.dpToPx(30), padding, DimenUtils.dpToPx(30), DimenUtils.dpToPx(5));
        } else {
            closeCheckoutButtonParams.setMargins(padding, padding, padding, DimenUtils.dpToPx(5));
        }
        mainLayout.addView(closeCheckoutButton, closeCheckoutButtonParams);

        RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mainLayout.addView(footerView, footerParams);

        return mainLayout;
    }

    /**
     * super is not called, so the back key does not dismiss the dialog here. Instead it starts a
     * PaymentTask for checkoutId, which CheckoutWebViewClient also triggers after a load error.
     */
    @Override
    public void onBackPressed() {
        new PaymentTask(getContext(), checkoutId, this).execute();
    }

    public DwollaPayment getPayment() {
        return payment;
    }

}
