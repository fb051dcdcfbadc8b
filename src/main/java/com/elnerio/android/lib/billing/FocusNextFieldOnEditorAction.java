/*
 * Makes the keyboard's Next action on the attached field jump straight to the CVV field. Returning
 * true consumes the action, so the default next-focus search does not run.
 */
package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class FocusNextFieldOnEditorAction
        implements TextView.OnEditorActionListener{

    final CreditCardFormView owner;

    FocusNextFieldOnEditorAction(CreditCardFormView owner){
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            owner.cvvInput.requestFocus();
            return(true);
        }
        return(false);
    }

}
