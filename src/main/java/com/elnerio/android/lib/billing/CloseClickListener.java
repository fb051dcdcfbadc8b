/*
 * Dismisses the WebViewDialog when the close button built in its createContentView is tapped,
 * without choosing another screen.
 */
package com.elnerio.android.lib.billing;

import android.view.View;

final class CloseClickListener
        implements View.OnClickListener {
    final WebViewDialog dialog;

    CloseClickListener(WebViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }

}
