/*
 * Takes the date chosen in a date picker, stores day, month and year on the owning form, writes
 * the formatted date into its personal-number field and moves focus to the next button.
 */
package com.elnerio.android.lib.billing;

import android.app.DatePickerDialog.OnDateSetListener;
import android.widget.DatePicker;

import java.util.Calendar;

final class DateSelectListener implements OnDateSetListener {

    private final KlarnaForm owner;

    /*package*/ DateSelectListener(KlarnaForm owner) {
        this.owner = owner;
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar birthDate = Calendar.getInstance();
        birthDate.set(year, month, day);
        owner.birthDay = day;
        // Month arrives zero-based from the picker, matching Calendar.set above, and is stored
        // unchanged.
        owner.birthMonth = month;
        owner.birthYear = year;
        owner.personalNumberInput.setText(KlarnaForm.birthDateFormat.format(birthDate.getTime()));
        owner.nextButton.requestFocus();
    }
}
