/*
 * Handles Yes on the error prompt by installing a YesDismissListener on the shared dialog and then
 * dismissing it, so the fund-source check runs after the dialog closes.
 */
package com.elnerio.android.lib.cardsupport;

import android.view.View;
import android.view.View.OnClickListener;

final class YesClickListener implements OnClickListener {
    final ConfirmDialog dialog;

    YesClickListener(ConfirmDialog confirmDialog) {
        dialog = confirmDialog;
    }

    public final void onClick(View view) {
        ConfirmDialog.dialog.setOnDismissListener(new YesDismissListener(this));
        ConfirmDialog.dialog.dismiss();
    }
}
