/*
 * Shows the Qiwi hosted payment page for a PaymentRequest inside a checkout dialog, and holds the
 * state its helper classes share. createContentView builds a web view between a header and a Close
 * button, wiring QiwiChromeClient for progress and QiwiWebViewClient for page events and result
 * redirects. The constructor then loads the request's redirect URL. QiwiWebViewClient sets the
 * request status and clears isPending on a result redirect. When the user closes,
 * QiwiCloseClickListener reports the request, marked Pending if it is still pending.
 */
package com.elnerio.android.lib.billing;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.request.PaymentRequest;
import com.elnerio.android.lib.view.drawable.DividerView;
import com.elnerio.android.lib.view.drawable.GradientButtonDrawable;

public final class QiwiWebPaymentView extends CheckoutDialog
{
    /**
     * Starts true and is cleared only by QiwiWebViewClient, after a success-host redirect.
     */
    boolean isPending = true;
    PaymentRequest paymentRequest;
    /**
     * Shared with QiwiChromeClient and QiwiWebViewClient. The web view client nulls it after
     * dismissing it and creates a new one on the next page start.
     */
    ProgressDialog progressDialog;
    private WebView webView;

    public QiwiWebPaymentView(PaymentRequest paymentRequest)
    {
        super(CheckoutFlow.getInstance().getActivity());

        this.paymentRequest = paymentRequest;
        String url = paymentRequest.getRedirectUrl();
        // webView is assigned only in createContentView, so the content must exist by the time
        // super returns.
        webView.loadUrl(url);

    }

    @Override
    protected final View createContentView()
    {
        final boolean isTablet = CheckoutSession.getInstance().getBoolean("IS_TABLET");

        final RelativeLayout layout;
        layout = new RelativeLayout(getContext());
        LinearLayout.LayoutParams params;
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setBackgroundColor(0xffeeeeee);

        final HeaderView headerView = new HeaderView(getContext());
        headerView.setId(60);
        layout.addView(headerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final int padding = DimenUtils.dpToPx(10);
        final DividerView divider = new DividerView(getContext(), true);
        divider.setId(61);
        RelativeLayout.LayoutParams dividerParams;
        dividerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, 1);
        dividerParams.setMargins(padding, 0, padding, 0);
        dividerParams.addRule(RelativeLayout.BELOW, headerView.getId());
        layout.addView(divider, dividerParams);
        webView = new WebView(getContext());
        webView.setId(62);

        // The button is created early so its id can anchor the web view's ABOVE rule before the
        // button itself is added.
        final Button resultButton = new Button(getContext());
        resultButton.setId(64);

        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        webViewLayoutParams.addRule(RelativeLayout.BELOW, divider.getId());
        webViewLayoutParams.addRule(RelativeLayout.ABOVE, resultButton.getId());


        // Android requires window features to be requested before content is set, so this must run
        // while the content view is still being built.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        final WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);

        webView.setScrollbarFadingEnabled(false);
        webView.setVerticalScrollBarEnabled(true);
        // The activity, not the dialog context, is handed to QiwiWebViewClient for its toasts and
        // for any progress dialog it creates.
        final CheckoutActivity activity = (CheckoutFlow.getInstance()).getActivity();
        // Created but not shown. QiwiWebViewClient.onPageStarted builds and shows a new dialog
        // only when this field is null, which first happens after a page finishes or fails.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(ResourceLoader.getString(R.string.processing));

        webView.setWebChromeClient(new QiwiChromeClient(this));

        webView.setWebViewClient(new QiwiWebViewClient(this, activity));
        layout.addView(webView, webViewLayoutParams);

        final FooterView footerView = new FooterView(getContext());
        footerView.setId(63);

        resultButton.setText(ResourceLoader.getString(R.string.close));

        Drawable bg = new GradientButtonDrawable();
        resultButton.setBackgroundDrawable(bg);

        resultButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        resultButton.setTextColor(0xffffffff);
        resultButton.setTypeface(Typeface.DEFAULT_BOLD);
        resultButton.setGravity(Gravity.CENTER);
        resultButton.setOnClickListener(new QiwiCloseClickListener(this));

        RelativeLayout.LayoutParams resultButtonParams;
        resultButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        resultButtonParams.addRule(RelativeLayout.ABOVE, footerView.getId());

        final int margin = DimenUtils.dpToPx(10);
        // Tablets widen the side margins to 30dp. Both layouts keep a 10dp top gap and a 5dp
        // bottom gap above the footer.
        if(isTablet){
            resultButtonParams.setMargins(DimenUtils.dpToPx(30), margin, DimenUtils.dpToPx(30), DimenUtils.dpToPx(5));
        }
        else{
            resultButtonParams.setMargins(margin, margin, margin, DimenUtils.dpToPx(5));
        }

        layout.addView(resultButton, resultButtonParams);
        RelativeLayout.LayoutParams footerLayoutParams;
        footerLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The footer is pinned to the bottom, the button sits above it and the web view above the
        // button, so only the web view changes height.
        footerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layout.addView(footerView, footerLayoutParams);
        return layout;
    }

    /**
     * Exposes the request whose status the web view client and the Close button update.
     */
    public final PaymentRequest getPaymentRequest()
    {
        return paymentRequest;
    }
}
