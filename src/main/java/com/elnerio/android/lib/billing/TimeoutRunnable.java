package com.elnerio.android.lib.billing;

/**
 * Posted by startTimeout after the timeout delay; runs on the handler's thread.
 */
final class TimeoutRunnable
        implements Runnable {

    final CheckoutDialog dialog;

    TimeoutRunnable(CheckoutDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        // Dismiss the dialog; its listener
        // finishes the whole checkout.
        dialog.dismissToCheckout();
    }

}
