package com.elnerio.android.lib.billing;

import android.content.DialogInterface;

/**
 * Re-enable footer clicks on {@link FooterClickListener} owner
 * after dismissal.
 */
final class ReenableOnDismissListener implements DialogInterface.OnDismissListener {

    final FooterClickListener owner;

    ReenableOnDismissListener(FooterClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // While CheckoutDialog.isForced() is true the logo stays disabled after dismissal.
        if (!CheckoutDialog.isForced()) {
            this.owner.owner.logoView.setClickable(true);
            this.owner.owner.logoView.setEnabled(true);
        }
    }

}
