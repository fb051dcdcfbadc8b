/*
 * Cancels the owning PayPal preapproval task, with interruption, whenever its progress dialog is
 * cancelled.
 */
package com.elnerio.android.lib.cardsupport;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;

final class PayPalCancelListener implements OnCancelListener {

    final PayPalPreapprovalTask task;

    PayPalCancelListener(PayPalPreapprovalTask task) {
        this.task = task;
    }

    public final void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
