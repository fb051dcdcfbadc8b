/*
 * Applies a country picked in a dialog to a KlarnaForm. The clicked index selects the display
 * name, the phone code and the Country constant. The form's dependent rows are then rebuilt, and
 * the dialog closes.
 */
package com.elnerio.android.lib.billing;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.elnerio.android.lib.model.Country;

/**
 * Country chooser callback. The which index addresses items, codes and Country.values() alike, so
 * all three must share the same order and length.
 */
final class CountrySelectListener implements OnClickListener {

    private final CharSequence[] items;
    private final CharSequence[] codes;
    @SuppressWarnings("synthetic-access")
    private final KlarnaForm owner;

    /*package*/ CountrySelectListener(KlarnaForm owner, CharSequence[] items, CharSequence[] codes) {
        this.owner = owner;
        this.items = items;
        this.codes = codes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        CharSequence val = items[which];
        Country country = Country.values()[which];
        // Stored on the form before the update calls run, and each of those calls also receives
        // the country directly.
        owner.selectedCountry = country;

        owner.countryInput.setText(val);
        owner.updateGenderRow(country);
        // The code comes from codes at the same index, so an index beyond either array throws
        // ArrayIndexOutOfBoundsException.
        owner.phoneCodeInput.setText(codes[which]);
        owner.updateAddressRows(country);
        owner.updatePersonalNumberField(country);
        owner.updateConsentRow(country);

        // The personal number field gets focus once the rows match the new country.
        owner.personalNumberInput.requestFocus();
        dialog.dismiss();
    }
}
