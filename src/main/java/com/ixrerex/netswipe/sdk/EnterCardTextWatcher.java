/*
 * Re-runs the activity's field validation after each edit of the field it is attached to; the
 * other two callbacks do nothing.
 */
package com.ixrerex.netswipe.sdk;

import android.text.Editable;
import android.text.TextWatcher;

class EnterCardTextWatcher implements TextWatcher {

    private final EnterCardDetailsActivity activity;

    EnterCardTextWatcher(final EnterCardDetailsActivity activity) {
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
    }
}
