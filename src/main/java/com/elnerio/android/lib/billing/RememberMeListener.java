/*
 * Mirrors the thank-you page's remember-me checkbox into the session flag REMEMBER_USER_DETAILS,
 * and enables the security button only while the box is checked.
 */
package com.elnerio.android.lib.billing;

import android.widget.CompoundButton;

import com.elnerio.android.lib.CheckoutSession;

final class RememberMeListener implements CompoundButton.OnCheckedChangeListener {
    final ThankYouPage owner;

    RememberMeListener(ThankYouPage owner) {
        this.owner = owner;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        CheckoutSession.getInstance().put("REMEMBER_USER_DETAILS", Boolean.valueOf(isChecked));
        this.owner.enhanceSecurityButton.setEnabled(isChecked);
        // With MANDATORY_PATTERN set, checking the box also disables finish, leaving the security
        // button as the only way on; without the flag, finish keeps its current state.
        if(CheckoutSession.getInstance().getBoolean("MANDATORY_PATTERN"))
            this.owner.finishButton.setEnabled(!isChecked);
    }
}
