/*
 * Posted on loss of focus; clears the background state only if neither box has regained focus in
 * the meantime.
 */
package com.ixrerex.netswipe.sdk.ui;

class FocusResetRunnable implements Runnable {
    final ExpiryFocusListener owner;

    FocusResetRunnable(ExpiryFocusListener owner) {
        this.owner = owner;
    }

    public void run() {
        if(!this.owner.owner.focused) {
            this.owner.owner.backgroundDrawable.setState(ExpiryDateField.EMPTY_STATE_SET);
        }

    }
}
