/*
 * Handles Done or Enter on the attached field by calling owner.onClick with submitButton, so
 * keyboard submission and tapping the button share one path.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class SubmitOnEnterKeyAction
        implements TextView.OnEditorActionListener {

    final CreditCardFormView owner;

    SubmitOnEnterKeyAction(CreditCardFormView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The event may be null for an editor action; returning false lets other handling proceed
        // for any other action.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            owner.onClick(owner.submitButton);
            return(true);
        }
        return(false);
    }
}
