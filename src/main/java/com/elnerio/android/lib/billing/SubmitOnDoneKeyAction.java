/*
 * Submits the form when the keyboard's Done action or an Enter key event arrives, by calling
 * owner.onClick with submitButton, the same path as tapping it.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SubmitOnDoneKeyAction
        implements TextView.OnEditorActionListener {

    final CreditCardFormView owner;

    SubmitOnDoneKeyAction(CreditCardFormView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event is null for plain editor actions; returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            owner.onClick(owner.submitButton);
            return(true);
        }
        return(false);
    }
}
