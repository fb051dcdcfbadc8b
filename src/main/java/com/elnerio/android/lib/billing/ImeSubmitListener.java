package com.elnerio.android.lib.billing;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Listens for IME editor actions from a billing form field
 * and submits the form once the done action or the enter key is triggered.
 */
final class ImeSubmitListener implements TextView.OnEditorActionListener {

    /**
     * The billing form whose next button and click handler this listener reuses.
     */
    final BillingAddressForm owner;

    ImeSubmitListener(BillingAddressForm owner) {
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Done, or the key-down of Enter, submits through the next button's own handler, so
        // typing and clicking take one validation path. Enter's key-up is consumed only.
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                owner.nextClickListener.onClick(owner.nextButton);
            }

            // Consumes the action so the IME does not also act on it.
            return true;

        }
        // Other actions, such as next, keep their default handling.
        return false;
    }

}
