/*
 * Click handler that asks its KlarnaForm to show the country picker; it holds only the form, which
 * is passed once at construction.
 */
package com.elnerio.android.lib.billing;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * A click opens the owner form's country picker.
 */
@SuppressWarnings("synthetic-access")
final class CountryPickerListener implements OnClickListener {

    private final KlarnaForm owner;

    /*package*/ CountryPickerListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        owner.showCountryPicker();
    }
}
