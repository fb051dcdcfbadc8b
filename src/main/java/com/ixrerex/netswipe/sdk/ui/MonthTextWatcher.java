/*
 * Normalizes the month box after each edit, with its own listener removed so these edits do not
 * re-enter it.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

class MonthTextWatcher implements TextWatcher {
    private int cursorPosition;
    final ExpiryDateField owner;

    MonthTextWatcher(ExpiryDateField owner) {
        this.owner = owner;
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // The start of the last change is kept, so afterTextChanged can tell an insertion made at
        // position 0.
        this.cursorPosition = start;
    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    // Keeps the month a valid two-digit value and passes extra digits on to the year field.
    public void afterTextChanged(Editable editable) {
        this.owner.monthField.removeTextChangedListener(this.owner.monthWatcher);
        boolean moveToYear = false;
        // A single digit 2 to 9 can only start a month, so it gets a leading zero. For example,
        // "5" becomes "05".
        if(editable.length() == 1 && !editable.toString().equals("0") && !editable.toString().equals("1")) {
            editable.insert(0, "0");
            moveToYear = true;
        } else if(editable.length() == 2) {
            // "13" to "19" and "00" are not months, so the second digit is dropped. For example,
            // "13" becomes "1".
            if((editable.charAt(0) == '1' && editable.charAt(1) != '0' && editable.charAt(1) != '1' && editable.charAt(1) != '2' || editable.charAt(0) == '0' && editable.charAt(1) == '0')) {
                editable.delete(1, 2);
                moveToYear = false;
            } else if(editable.charAt(0) != '0' && editable.charAt(0) != '1' && this.cursorPosition == 0) {
                editable.delete(0, 1);
                moveToYear = false;
            } else {
                moveToYear = true;
            }
        } else if(editable.length() == 3) {
            // A third digit is taken off the month and moved to the front of the year, but only
            // while the year holds at most one digit. For example, "122" becomes "12" and the year
            // gets "2".
            CharSequence overflow = editable.subSequence(2, 3);
            editable.delete(2, 3);
            if(this.owner.yearField.getText().length() <= 1) {
                this.owner.yearField.getText().insert(0, overflow);
            }

            moveToYear = true;
        }

        if(moveToYear) {
            Selection.setSelection(editable, editable.length());
            this.owner.yearField.requestFocus();
        }

        this.owner.updateCombinedText();
        this.owner.monthField.addTextChangedListener(this.owner.monthWatcher);
    }
}
