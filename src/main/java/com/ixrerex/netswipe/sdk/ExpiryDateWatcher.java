/*
 * Validates the fields after each expiry edit and moves focus to the CVC field once the text is
 * seven characters long.
 */
package com.ixrerex.netswipe.sdk;

import android.text.Editable;
import android.text.TextWatcher;

class ExpiryDateWatcher implements TextWatcher {

    private final EnterCardDetailsActivity activity;

    ExpiryDateWatcher(final EnterCardDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        activity.validateFields();
        // Focus moves on any edit that leaves exactly seven characters, including a deletion back
        // to seven.
        if (editable.length() == 7) {
            activity.cvcField.focusField();
        }
    }
}
