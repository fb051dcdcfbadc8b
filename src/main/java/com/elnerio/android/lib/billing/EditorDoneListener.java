/*
 * Makes the keyboard's Done action, or an Enter key event, submit the card form by calling the
 * form's own click handler with its submit button as the source view.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

final class EditorDoneListener implements OnEditorActionListener {

    private final CreditCardFormView owner;

    /*package*/ EditorDoneListener(CreditCardFormView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // event is null for plain IME actions, so it is checked before its key code is read;
        // returning true marks the action as consumed.
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // Invoke the submit button instead
            owner.onClick(owner.submitButton);
            return true;
        } else {
            return false;
        }
    }
}
