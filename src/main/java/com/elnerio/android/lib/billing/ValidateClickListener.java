package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * Runs the owner form's validation on every click of the attached view.
 */
@SuppressWarnings("synthetic-access")
final class ValidateClickListener implements OnClickListener {

    private final KlarnaForm owner;

    /*package*/ ValidateClickListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.validateForm();
    }
}
