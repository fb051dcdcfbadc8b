package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * A click opens the owner form's country picker.
 */
@SuppressWarnings("synthetic-access")
final class ShowPaymentListener implements OnClickListener {

    private final KlarnaForm owner;

    /*package*/ ShowPaymentListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.showCountryPicker();
    }
}
