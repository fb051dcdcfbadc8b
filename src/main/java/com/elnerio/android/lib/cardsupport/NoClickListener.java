/*
 * Closes the shared ConfirmDialog dialog when No is pressed. Unlike Yes, it leaves any dismiss
 * listener already set in place.
 */
package com.elnerio.android.lib.cardsupport;

import android.view.View;
import android.view.View.OnClickListener;

final class NoClickListener implements OnClickListener {
    final ConfirmDialog dialog;

    NoClickListener(ConfirmDialog confirmDialog) {
        dialog = confirmDialog;
    }

    public final void onClick(View view) {
        ConfirmDialog.dialog.dismiss();
    }
}
