/*
 * Click handler that sends every click to the static KlarnaForm.showDatePicker with the form given
 * at construction, so each listener serves exactly one form.
 */
package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Opens the owner form's birth-date picker on every click of the attached view.
 */
@SuppressWarnings("synthetic-access")
final class BirthDateClickListener implements OnClickListener {

    private final KlarnaForm owner;

    /*package*/ BirthDateClickListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        KlarnaForm.showDatePicker(owner);
    }
}
