/*
 * Submits the form on the keyboard's Done action or an Enter key event by routing through
 * owner.onClick(submitButton), exactly as a tap on that button would.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SubmitOnEditorAction
        implements TextView.OnEditorActionListener {

    final CreditCardFormView owner;

    SubmitOnEditorAction(CreditCardFormView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Editor actions can arrive with a null event, hence the check; true tells the field the
        // action was handled.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            owner.onClick(owner.submitButton);
            return(true);
        }
        return(false);
    }
}
