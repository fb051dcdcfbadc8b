/*
 * Focus handler for a KlarnaForm field that opens the form's date picker through the static
 * KlarnaForm.showDatePicker, so moving into the field acts like clicking it.
 */
package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnFocusChangeListener;

@SuppressWarnings("synthetic-access")
final class BirthDateFocusListener implements OnFocusChangeListener {

    private final KlarnaForm owner;

    /*package*/ BirthDateFocusListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // Opens the date picker only when a view gains focus; losing focus does nothing.
        if (hasFocus) {
            KlarnaForm.showDatePicker(owner);
        }
    }
}
