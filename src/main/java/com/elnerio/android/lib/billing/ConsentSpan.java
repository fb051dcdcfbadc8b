/*
 * Handles a tap on the consent link by making the tapped view unclickable and opening the consent
 * page in a web dialog. A dismiss listener is attached that restores clickability when the dialog
 * closes.
 */
package com.elnerio.android.lib.billing;

import android.text.style.ClickableSpan;
import android.view.View;

@SuppressWarnings("synthetic-access")
final class ConsentSpan extends ClickableSpan {

    private final KlarnaForm owner;

    /*package*/ ConsentSpan(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View widget) {
        widget.setClickable(false);
        String url = "https://online.klarna.com/consent_de.yaws";
        WebViewDialog webDialog = new WebViewDialog(url);
        webDialog.setOnDismissListener(new ConsentDismissListener(this, widget));
        webDialog.show();
    }
}
