/*
 * Shows a web page inside a checkout dialog with a close button beneath it. The page is loaded
 * with JavaScript enabled, a progress dialog is managed through WebViewLoadClient, and a load
 * error closes the dialog. Back and the close button only dismiss this dialog and skip
 * CheckoutDialog's screen navigation.
 */
package com.elnerio.android.lib.billing;

import android.app.ProgressDialog;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.cardsupport.CheckoutFlow;
import com.elnerio.android.lib.cardsupport.DimenUtils;
import com.elnerio.android.lib.cardsupport.ResourceLoader;
import com.elnerio.android.lib.view.drawable.ActionButton;

public final class WebViewDialog
        extends CheckoutDialog {

    private WebView webView;
    ProgressDialog progressDialog;

    public WebViewDialog(String url) {

        // The superclass constructor calls createContentView, so webView is already assigned when
        // loadUrl runs; the field has no initializer that could reset it afterwards.
        super(CheckoutFlow.getInstance().getActivity());
        webView.loadUrl(url);
    }

    @Override
    public final void onBackPressed() {
        // This replaces the back-stack handling of CheckoutDialog: back only closes this dialog.
        dismiss();
    }

    @Override
    protected final View createContentView() {
        LinearLayout top = new LinearLayout(getContext());

        top.setOrientation(LinearLayout.VERTICAL);
        top.setBackgroundColor(0xffeeeeee);
        top.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        webView = new WebView(getContext());
        // This runs while the superclass constructor is still evaluating setContentView's
        // argument, so the feature is requested before the content is set, as the window requires.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);

        webView.getSettings().setJavaScriptEnabled(true);

        CheckoutActivity activity = CheckoutFlow.getInstance().getActivity();

        // Created here but not shown; WebViewLoadClient creates and shows its own only when this
        // field is null, and clears the field after a page finishes or fails.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(ResourceLoader.getString(R.string.processing));

        webView.setWebChromeClient(new WebViewDialogChromeClient(this));

        webView.setWebViewClient(new WebViewLoadClient(this, activity));

        // The web view is 360 dp tall with weight 1, so it takes any spare height left after the
        // close button.
        top.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(360), 1f));

        ActionButton closeButton = new ActionButton(getContext());

        closeButton.setText(ResourceLoader.getString(R.string.close));
        closeButton.setOnClickListener(new CloseClickListener(this));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = DimenUtils.dpToPx(5);
        params.setMargins(padding, padding, padding, padding);
        top.addView(closeButton, params);
        return (top);
    }

}
