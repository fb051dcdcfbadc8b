/*
 * Moves focus back to the month box when the year box is erased, and refreshes the combined text
 * after every year edit.
 */
package com.ixrerex.netswipe.sdk.ui;

import android.text.Editable;
import android.text.TextWatcher;

class YearTextWatcher implements TextWatcher {
    final ExpiryDateField owner;

    YearTextWatcher(ExpiryDateField owner) {
        this.owner = owner;
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Only a deletion that removes more characters than its start offset passes. For example,
        // backspacing "2" gives start 0, before 1, count 0. A setText("") on a filled year also
        // passes.
        if(before > start && count == 0) {
            this.owner.monthField.requestFocus();
        }

    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public void afterTextChanged(Editable editable) {
        this.owner.updateCombinedText();
    }
}
