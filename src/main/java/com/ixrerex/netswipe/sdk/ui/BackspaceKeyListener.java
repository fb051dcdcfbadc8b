package com.ixrerex.netswipe.sdk.ui;

import android.view.KeyEvent;
import android.view.View;

class BackspaceKeyListener implements View.OnKeyListener {
    final ExpiryDateField owner;

    BackspaceKeyListener(ExpiryDateField owner) {
        this.owner = owner;
    }

    // Backspace in an empty year field moves focus back to the month field.
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // It is checked on every key event, both down and up.
        if(keyCode == KeyEvent.KEYCODE_DEL && this.owner.yearField.getText().length() == 0) {
            this.owner.monthField.requestFocus();
        }

        // Returning false lets the field still handle the key as usual.
        return false;
    }
}
