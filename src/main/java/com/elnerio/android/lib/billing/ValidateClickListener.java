package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Opens the owner form's birth-date picker on every click of the attached view.
 */
@SuppressWarnings("synthetic-access")
final class ValidateClickListener implements OnClickListener {

    private final KlarnaForm owner;

    /*package*/ ValidateClickListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        KlarnaForm.showDatePicker(owner);
    }
}
