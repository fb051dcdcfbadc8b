/*
 * Switches the expiry field's background between focused and empty states as focus moves among the
 * month and year boxes. For example, moving from month to year clears focused, then sets it again
 * before the posted check runs.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.view.View;

class ExpiryFocusListener implements View.OnFocusChangeListener {
    final ExpiryDateField owner;

    ExpiryFocusListener(ExpiryDateField owner) {
        this.owner = owner;
    }

    public void onFocusChange(View view, boolean hasFocus) {
        if(hasFocus) {
            // The guard stops the drawable state from being set again when focus passes from one
            // box to the other.
            if(!this.owner.focused) {
                this.owner.backgroundDrawable.setState(ExpiryDateField.ENABLED_FOCUSED_SELECTED_WINDOW_FOCUSED_STATE_SET);
                this.owner.focused = true;
            }
        } else {
            this.owner.focused = false;
            // Deferred so that focus moving between month and year keeps the focused background.
            this.owner.textField.post(new FocusResetRunnable(this));
        }

    }
}
